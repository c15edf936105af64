/*
 * Uploads, lists, downloads and deletes emulator save files on a remote save service whose base
 * address is read from EvnezaConfig on every request. Each network method starts its own coroutine
 * on the IO dispatcher and runs a blocking OkHttp call on one shared client. Every method except
 * the auto-sync delivers its result through a callback switched to the main dispatcher. The shared
 * deviceId should be filled by init before any request, because the request methods call
 * getEffectiveDeviceId without a context and otherwise send the fallback "android_client". Only
 * the upload, auto-sync and list requests carry the X-Device-Id and X-Device-Model headers.
 */
package com.evneza.app.emulator

import android.util.Log
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.subscription.SubscriptionManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

object CloudSaveManager {
    private const val TAG = "CloudSaveManager"
    /**
     * A getter rather than a stored value, so a changed server URL takes effect on the next
     * request without restarting the app.
     */
    private val BASE_URL get() = EvnezaConfig.serverUrl + "api/saves"
    /**
     * Shared across all requests and read by getEffectiveDeviceId; blank until init or a
     * context-bearing lookup succeeds.
     */
    var deviceId: String = ""
    
    /**
     * Reads and writes may stall for up to 120 s each before the call throws, so a hung transfer
     * reaches the callback as a failure only after that wait.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun init(context: android.content.Context) {
        try {
            // getString can return null, so a null ID also leaves deviceId blank.
            deviceId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) {
            deviceId = ""
        }
    }

    /**
     * Resolution order: the cached deviceId, then ANDROID_ID looked up through the given context
     * (and cached), then the constant "android_client". For example, with no prior init and no
     * context, every request goes out as "android_client".
     */
    fun getEffectiveDeviceId(context: android.content.Context? = null): String {
        if (deviceId.isNotBlank()) return deviceId
        if (context != null) {
            try {
                val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                if (!androidId.isNullOrBlank()) {
                    deviceId = androidId
                }
            } catch (_: Exception) {}
        }
        // Returns the fallback without storing it, so a later call that has a context can still
        // replace it.
        return deviceId.ifBlank { "android_client" }
    }

    /**
     * Uploads a save file (manual or automatic) to the cloud service.
     */
    fun uploadSave(
        userId: String,
        userEmail: String?,
        gameTitle: String,
        console: String,
        saveType: String = "manual",
        slot: Int = 0,
        saveFile: File,
        onComplete: (Result<String>) -> Unit
    ) {
        // This check runs on the caller's thread, so a missing or zero-length file reports failure
        // synchronously there rather than on the main dispatcher.
        if (!saveFile.exists() || saveFile.length() == 0L) {
            onComplete(Result.failure(Exception("Save file does not exist or is empty")))
            return
        }

        // Each call creates a fresh scope whose job is not returned, so the caller cannot cancel
        // an upload once it has started.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val fileRequestBody = saveFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                
                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userId", userId)
                    .addFormDataPart("userEmail", userEmail ?: "")
                    .addFormDataPart("gameTitle", gameTitle)
                    .addFormDataPart("console", console)
                    .addFormDataPart("saveType", saveType)
                    .addFormDataPart("slot", slot.toString())
                    .addFormDataPart("file", saveFile.name, fileRequestBody)
                    .build()
                
                // Called without a context, so this relies on init having already set deviceId.
                val effectiveId = getEffectiveDeviceId()

                val request = Request.Builder()
                    .url("$BASE_URL/upload")
                    .addHeader("X-Device-Id", effectiveId)
                    .addHeader("X-Device-Model", SubscriptionManager.getDeviceModel())
                    .post(multipartBody)
                    .build()
                
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()
                Log.i(TAG, "Cloud save upload response: code=${response.code}, body=$responseBody")
                
                // A 2xx reply with a blank body falls through to the error branch and is reported
                // as, for example, "Upload failed (200)".
                if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                    // If a successful body is not a JSON object, this line throws, and the outer
                    // catch turns the upload into a failure.
                    val jsonResponse = JSONObject(responseBody)
                    val msg = jsonResponse.optString("message", "Cloud Save uploaded successfully!")
                    withContext(Dispatchers.Main) {
                        onComplete(Result.success(msg))
                    }
                } else {
                    // A 403 always gets the fixed subscription message. Any other code uses the
                    // server's "error" field. A body that is not JSON, such as an HTML 500 page,
                    // produces "Upload failed (500)" because JSONObject throws on it.
                    val errorMsg = if (response.code == 403) "Evneza Cloud Pass subscription required" else {
                        try {
                            JSONObject(responseBody ?: "").optString("error", "Upload failed (${response.code})")
                        } catch (e: Exception) {
                            "Upload failed (${response.code})"
                        }
                    }
                    withContext(Dispatchers.Main) {
                        onComplete(Result.failure(Exception(errorMsg)))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Upload save error: ${e.message}")
                withContext(Dispatchers.Main) {
                    onComplete(Result.failure(e))
                }
            }
        }
    }

    /**
     * Silently uploads the auto-save file in the background.
     */
    fun autoSyncSaveOnExit(
        userId: String,
        userEmail: String?,
        gameTitle: String,
        console: String,
        autoSaveFile: File
    ) {
        // Returns silently with no callback at all, because this path has no way to report
        // anything.
        if (!autoSaveFile.exists() || autoSaveFile.length() == 0L) return
        
        // The upload is fire-and-forget: saveType is forced to "auto" and slot to "0". The outcome
        // appears only in the log, and the response is closed without reading its body.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val fileRequestBody = autoSaveFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userId", userId)
                    .addFormDataPart("userEmail", userEmail ?: "")
                    .addFormDataPart("gameTitle", gameTitle)
                    .addFormDataPart("console", console)
                    .addFormDataPart("saveType", "auto")
                    .addFormDataPart("slot", "0")
                    .addFormDataPart("file", autoSaveFile.name, fileRequestBody)
                    .build()
                
                val effectiveId = getEffectiveDeviceId()

                val request = Request.Builder()
                    .url("$BASE_URL/upload")
                    .addHeader("X-Device-Id", effectiveId)
                    .addHeader("X-Device-Model", SubscriptionManager.getDeviceModel())
                    .post(multipartBody)
                    .build()
                
                val response = client.newCall(request).execute()
                Log.i(TAG, "Auto-save cloud sync completed with code: ${response.code}")
                response.close()
            } catch (e: Exception) {
                Log.w(TAG, "Background cloud auto-sync silent notice: ${e.message}")
            }
        }
    }

    /**
     * Fetches list of all user cloud saves; null when the list could not be fetched or read.
     */
    fun fetchCloudSaves(userId: String, onComplete: (List<CloudSaveItem>?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // Starts as an empty list, so a non-2xx or blank response yields an empty list. Only a
            // thrown exception, such as a network error or malformed JSON, sets it to null.
            var saves: MutableList<CloudSaveItem>? = mutableListOf()
            try {
                val effectiveId = getEffectiveDeviceId()
                val request = Request.Builder()
                    .url("$BASE_URL/user/$userId")
                    .addHeader("X-Device-Id", effectiveId)
                    .addHeader("X-Device-Model", SubscriptionManager.getDeviceModel())
                    .get()
                    .build()
                
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()
                
                if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                    val jsonArray = JSONArray(responseBody)
                    // Expects UTC timestamps with exactly three millisecond digits and a literal
                    // Z. A value without the milliseconds fails to parse and falls back as
                    // described below.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    // Formats in the device's locale and default time zone, so the same save shows
                    // different text on differently configured devices.
                    val displayFormat = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.getDefault())
                    
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        val tsStr = obj.optString("timestamp", "")
                        // Stays 0 for a blank or unparseable timestamp, so such saves sort as the
                        // oldest if callers order by rawTimestamp.
                        var millis = 0L
                        // Keeps the raw timestamp text when it can't be parsed or formatted
                        var displayDate = tsStr
                        if (tsStr.isNotBlank()) {
                            try {
                                val parsed = dateFormat.parse(tsStr)
                                if (parsed != null) {
                                    millis = parsed.time
                                    try {
                                        displayDate = displayFormat.format(parsed)
                                    } catch (_: Exception) {}
                                }
                            } catch (e: Exception) {
                                millis = 0L
                            }
                        }
                        
                        // The safe call is needed only because saves is a nullable var; inside
                        // this try it is never null.
                        saves?.add(
                            CloudSaveItem(
                                id = obj.optString("id", ""),
                                gameId = obj.optString("gameId", ""),
                                gameTitle = obj.optString("gameTitle", "Game"),
                                console = obj.optString("console", "RETRO"),
                                saveType = obj.optString("saveType", "manual"),
                                slot = obj.optInt("slot", 0),
                                downloadUrl = obj.optString("downloadUrl", ""),
                                timestamp = displayDate,
                                rawTimestamp = millis,
                                sizeBytes = obj.optLong("sizeBytes", 0L)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Fetch cloud saves error: ${e.message}")
                saves = null
            }
            // Runs on both the success and the exception path, so the callback is always invoked
            // exactly once per fetch.
            withContext(Dispatchers.Main) {
                onComplete(saves)
            }
        }
    }

    /**
     * Downloads cloud save and writes to user's requested local target.
     */
    fun downloadSave(downloadUrl: String, destinationFile: File, onComplete: (Boolean) -> Unit) {
        // Sends no device headers, so downloadUrl has to be fetchable without them.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url(downloadUrl)
                    .get()
                    .build()
                
                val response = client.newCall(request).execute()
                var success = false
                if (response.isSuccessful) {
                    // The whole body is buffered in memory before anything is written to disk.
                    val bytes = response.body?.bytes()
                    // An empty body counts as a failure and leaves any existing destination file
                    // untouched.
                    if (bytes != null && bytes.isNotEmpty()) {
                        // Creates missing parent folders first; the file is then overwritten, not
                        // appended to.
                        destinationFile.parentFile?.mkdirs()
                        FileOutputStream(destinationFile).use { it.write(bytes) }
                        success = true
                    }
                }
                response.close()
                withContext(Dispatchers.Main) {
                    onComplete(success)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download save error: ${e.message}")
                withContext(Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Deletes a cloud save.
     */
    fun deleteCloudSave(saveId: String, onComplete: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/$saveId")
                    .delete()
                    .build()
                val response = client.newCall(request).execute()
                // Success depends only on the HTTP status; the response body is discarded unread.
                val success = response.isSuccessful
                response.close()
                withContext(Dispatchers.Main) {
                    onComplete(success)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Delete cloud save error: ${e.message}")
                withContext(Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }
}
