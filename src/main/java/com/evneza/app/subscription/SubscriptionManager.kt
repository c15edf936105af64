/*
 * Tracks whether the current user holds a paid pass and exposes that as Compose state for the UI.
 * init restores the state from shared preferences, checkStatus refreshes it from the server's
 * status endpoint, subscribeMonthly posts a purchase and then writes the same state and preference
 * keys, and clearSubscription wipes both. init, clearSubscription and checkStatus first run
 * isPrivilegedAdbDevice; when it matches, they set a fixed VIP state and skip storage and network.
 * Network work runs on Dispatchers.IO, and the coroutine paths switch to Dispatchers.Main for
 * state writes and callbacks.
 */
package com.evneza.app.subscription

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.emulator.CloudSaveManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SubscriptionManager {
    private const val TAG = "SubscriptionManager"
    private const val PREFS_NAME = "evneza_subscription_prefs"
    private const val KEY_IS_SUBSCRIBED = "is_subscribed"
    private const val KEY_EXPIRY_MS = "expiry_ms"
    private const val KEY_DAYS_REMAINING = "days_remaining"
    private const val KEY_PLAN_NAME = "plan_name"

    /**
     * Observable state that the UI reads; init, clearSubscription, checkStatus and
     * subscribeMonthly write it, and the network paths write it only on the main dispatcher.
     */
    val isSubscribed = mutableStateOf(false)
    val daysRemaining = mutableIntStateOf(0)
    val expiryDateFormatted = mutableStateOf("")
    /**
     * "Evneza Free" is the plan label for every branch that ends without an active pass.
     */
    val planName = mutableStateOf("Evneza Free")
    /**
     * True only while checkStatus has a request in flight; the success, error-response and
     * exception paths all reset it to false.
     */
    val isChecking = mutableStateOf(false)

    // Android IDs of devices that always get the VIP pass
    val PRIVILEGED_ADB_DEVICE_IDS: Set<String> = setOf(
        "75ccfe4144799b01",
        "7d589b7f9fa3b42e",
        "e24049ffd1732e99",
        "090adc5f561f71e7"
    )

    /**
     * Shared client whose 10-second connect and read timeouts turn a stalled server into an
     * exception, which the catch blocks handle without changing the subscription state.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * A getter, so the URL is rebuilt from EvnezaConfig.serverUrl on each use; no slash is
     * inserted, so serverUrl has to end with one.
     */
    private val BASE_URL get() = EvnezaConfig.serverUrl + "api/subscriptions"

    /**
     * Returns ANDROID_ID, or an empty string when the lookup yields null or throws; checkStatus
     * sends the result as X-Device-Id.
     */
    fun getDeviceId(context: Context): String {
        return try {
            android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getDeviceModel(): String {
        // Joins the three fields with underscores and then replaces spaces, so manufacturer
        // "Acme", model "X 1" and device "x1" give "Acme_X_1_x1".
        return "${Build.MANUFACTURER}_${Build.MODEL}_${Build.DEVICE}".replace(" ", "_")
    }

    // Matches known developer devices by hardware identifiers or by Android ID
    fun isPrivilegedAdbDevice(context: Context): Boolean {
        // Each Build field falls back to an empty string, so none of the comparisons below sees
        // null.
        val model = Build.MODEL ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        val device = Build.DEVICE ?: ""
        val product = Build.PRODUCT ?: ""
        // Same lookup as getDeviceId, with an empty string on null or on failure.
        val id = try {
            android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }

        Log.i(TAG, "isPrivilegedAdbDevice check -> mfg='$manufacturer', model='$model', dev='$device', prod='$product', id='$id'")

        // The first hardware match is satisfied by manufacturer and model together, or by the
        // device code or the product code alone.
        val reliableVivoCheck = (manufacturer.equals("vivo", ignoreCase = true) && model.equals("I2202", ignoreCase = true)) ||
                                device.equals("I2202", ignoreCase = true) ||
                                product.equals("I2202i", ignoreCase = true)

        // The trailing device check makes the device code "curtana" enough by itself, whatever the
        // manufacturer or model.
        val reliableXiaomiCheck = (manufacturer.equals("Xiaomi", ignoreCase = true) && (model.contains("Redmi Note 9 Pro", ignoreCase = true) || device.equals("curtana", ignoreCase = true))) ||
                                  device.equals("curtana", ignoreCase = true)
                                  
        // The ID is lowercased and trimmed before lookup, so entries in the set must be stored in
        // lowercase; an empty ID matches nothing.
        val idCheck = PRIVILEGED_ADB_DEVICE_IDS.contains(id.lowercase().trim())
        
        // Any one of the three checks grants the pass.
        val result = reliableVivoCheck || reliableXiaomiCheck || idCheck
        Log.i(TAG, "isPrivilegedAdbDevice final result: $result")
        return result
    }

    fun init(context: Context) {
        // CloudSaveManager is initialised before the privileged check, so it is ready even when
        // the method returns early.
        CloudSaveManager.init(context)
        if (isPrivilegedAdbDevice(context)) {
            isSubscribed.value = true
            // 3650 is the fixed day count shown for the VIP pass; this branch writes nothing to
            // preferences.
            daysRemaining.intValue = 3650
            planName.value = "Evneza Cloud Pass (VIP Dev Pass)"
            expiryDateFormatted.value = "VIP Pass Active"
            return
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A default of 0 sends a device with no stored expiry into the free branch.
        val expiryMs = prefs.getLong(KEY_EXPIRY_MS, 0L)
        val now = System.currentTimeMillis()

        // Both a future expiry and the stored flag are required, so a cached response with
        // isSubscribed false still shows the free plan.
        if (expiryMs > now && prefs.getBoolean(KEY_IS_SUBSCRIBED, false)) {
            isSubscribed.value = true
            val remainingMs = expiryMs - now
            // Integer division truncates, so 36 hours left gives 1 day and 5 hours gives 0, which
            // coerceAtLeast raises to 1 so that an unexpired pass never shows zero days.
            val daysLeft = (remainingMs / (1000L * 60 * 60 * 24)).toInt()
            daysRemaining.intValue = daysLeft.coerceAtLeast(1)
            planName.value = prefs.getString(KEY_PLAN_NAME, "Evneza Cloud Pass") ?: "Evneza Cloud Pass"
            val format = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
            // The Long is formatted as epoch milliseconds, using the device locale with an
            // abbreviated month, a two-digit day and the year.
            expiryDateFormatted.value = format.format(expiryMs)
        } else {
            isSubscribed.value = false
            daysRemaining.intValue = 0
            planName.value = "Evneza Free"
            expiryDateFormatted.value = ""
        }
    }

    fun clearSubscription(context: Context) {
        // On privileged devices the VIP state is re-applied and preferences are left untouched.
        if (isPrivilegedAdbDevice(context)) {
            isSubscribed.value = true
            daysRemaining.intValue = 3650
            planName.value = "Evneza Cloud Pass (VIP Dev Pass)"
            expiryDateFormatted.value = "VIP Pass Active"
            return
        }
        isSubscribed.value = false
        daysRemaining.intValue = 0
        planName.value = "Evneza Free"
        expiryDateFormatted.value = ""
        // clear() removes every key in this preferences file, so the next init falls into the free
        // branch.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /**
     * onComplete receives the resulting subscribed flag; it runs on the caller's thread for the
     * early returns and on the main dispatcher otherwise.
     */
    fun checkStatus(context: Context, userId: String?, onComplete: ((Boolean) -> Unit)? = null) {
        CloudSaveManager.init(context)
        if (isPrivilegedAdbDevice(context)) {
            isSubscribed.value = true
            daysRemaining.intValue = 3650
            planName.value = "Evneza Cloud Pass (VIP Dev Pass)"
            expiryDateFormatted.value = "VIP Pass Active"
            isChecking.value = false
            onComplete?.invoke(true)
            return
        }
        // A null or blank user ID resets the state to free without touching preferences or the
        // network.
        if (userId.isNullOrBlank()) {
            isSubscribed.value = false
            daysRemaining.intValue = 0
            planName.value = "Evneza Free"
            expiryDateFormatted.value = ""
            onComplete?.invoke(false)
            return
        }

        isChecking.value = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = getDeviceId(context)
                val deviceModel = getDeviceModel()
                val request = Request.Builder()
                    .url("$BASE_URL/status/${Uri.encode(userId)}")
                    .addHeader("X-Device-Id", deviceId)
                    .addHeader("X-Device-Model", deviceModel)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                val bodyStr = response.body?.string()

                // A non-2xx response or an empty body leaves the state and preferences unchanged
                // and reports the current flag.
                if (response.isSuccessful && !bodyStr.isNullOrBlank()) {
                    val json = JSONObject(bodyStr)
                    val subscribed = json.optBoolean("isSubscribed", false)
                    val days = json.optInt("daysRemaining", 0)
                    // When the server omits planName, the fallback label follows the subscribed
                    // flag.
                    val name = json.optString("planName", if (subscribed) "Evneza Cloud Pass" else "Evneza Free")
                    val expiryStr = json.optString("expiryDate", "")

                    var displayDate = ""
                    var targetExpiryMs = 0L

                    if (expiryStr.isNotBlank()) {
                        try {
                            // Parsed in UTC so that the stored milliseconds are absolute; the
                            // input must match this exact pattern, including milliseconds and the
                            // literal Z.
                            val sdfInput = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                            sdfInput.timeZone = TimeZone.getTimeZone("UTC")
                            val parsedDate = sdfInput.parse(expiryStr)
                            if (parsedDate != null) {
                                targetExpiryMs = parsedDate.time
                                val displayFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                                displayDate = displayFormat.format(parsedDate)
                            }
                        } catch (e: Exception) {
                            // On a parse failure the raw string is shown and targetExpiryMs stays
                            // 0, so the next init treats the cached pass as expired.
                            displayDate = expiryStr
                        }
                    }

                    withContext(Dispatchers.Main) {
                        isSubscribed.value = subscribed
                        daysRemaining.intValue = days
                        planName.value = name
                        expiryDateFormatted.value = displayDate
                        isChecking.value = false

                        // The server's values overwrite the cache, so a later offline init
                        // reflects this response.
                        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_IS_SUBSCRIBED, subscribed)
                            .putLong(KEY_EXPIRY_MS, targetExpiryMs)
                            .putInt(KEY_DAYS_REMAINING, days)
                            .putString(KEY_PLAN_NAME, name)
                            .apply()

                        onComplete?.invoke(subscribed)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        isChecking.value = false
                        onComplete?.invoke(isSubscribed.value)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking subscription status: ${e.message}")
                withContext(Dispatchers.Main) {
                    isChecking.value = false
                    onComplete?.invoke(isSubscribed.value)
                }
            }
        }
    }

    /**
     * Unlike the other entry points, this method has no privileged-device check, and it reports
     * through onSuccess or onError on the main dispatcher.
     */
    fun subscribeMonthly(context: Context, userId: String, userEmail: String?, paymentMethod: String = "UPI / Play Store", onSuccess: () -> Unit, onError: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bodyJson = JSONObject().apply {
                    put("userId", userId)
                    put("userEmail", userEmail ?: "")
                    put("paymentMethod", paymentMethod)
                    // The transaction ID is the current epoch milliseconds with a prefix, so calls
                    // made in different milliseconds get different IDs.
                    put("transactionId", "TXN_${System.currentTimeMillis()}")
                }

                val requestBody = bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url("$BASE_URL/subscribe")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()
                val bodyStr = response.body?.string()

                if (response.isSuccessful && !bodyStr.isNullOrBlank()) {
                    val json = JSONObject(bodyStr)
                    if (json.optBoolean("success", false)) {
                        val sub = json.optJSONObject("subscription")
                        // If the subscription object or its field is missing, the pass defaults to
                        // 30 days.
                        val days = sub?.optInt("daysRemaining", 30) ?: 30
                        val expiryStr = sub?.optString("expiryDate", "") ?: ""

                        var displayDate = ""
                        // The default expiry is now plus 30 days (2,592,000,000 ms), kept when the
                        // server sends no parseable date; in that case the display date stays
                        // blank.
                        var targetExpiryMs = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)

                        if (expiryStr.isNotBlank()) {
                            try {
                                val sdfInput = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                                sdfInput.timeZone = TimeZone.getTimeZone("UTC")
                                val parsedDate = sdfInput.parse(expiryStr)
                                if (parsedDate != null) {
                                    targetExpiryMs = parsedDate.time
                                    val displayFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                                    displayDate = displayFormat.format(parsedDate)
                                }
                            } catch (ex: Exception) {
                                // The raw string is shown, and the 30-day default expiry is kept
                                // for storage.
                                displayDate = expiryStr
                            }
                        }

                        withContext(Dispatchers.Main) {
                            isSubscribed.value = true
                            daysRemaining.intValue = days
                            // The plan name is fixed here, whatever the server's subscription
                            // object contains.
                            planName.value = "Evneza Cloud Pass"
                            expiryDateFormatted.value = displayDate

                            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                .putBoolean(KEY_IS_SUBSCRIBED, true)
                                .putLong(KEY_EXPIRY_MS, targetExpiryMs)
                                .putInt(KEY_DAYS_REMAINING, days)
                                .putString(KEY_PLAN_NAME, "Evneza Cloud Pass")
                                .apply()

                            onSuccess()
                        }
                    } else {
                        // The server's message is used when present; otherwise a generic failure
                        // text is shown.
                        val msg = json.optString("message", "Failed to activate subscription")
                        withContext(Dispatchers.Main) { onError(msg) }
                    }
                } else {
                    // The HTTP status code is appended, so a 500 response reads "...(500)".
                    withContext(Dispatchers.Main) { onError("Server error processing subscription (${response.code})") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Subscribe error: ${e.message}")
                // Falls back to generic text when the exception carries no message.
                withContext(Dispatchers.Main) { onError(e.message ?: "Network error connecting to subscription server") }
            }
        }
    }
}
