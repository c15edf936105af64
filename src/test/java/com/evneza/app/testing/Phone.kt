package com.evneza.app.testing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.evneza.app.endActivities
import com.evneza.app.layOut
import com.evneza.app.startActivity
import com.evneza.app.surfacesIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Uses the app like a person at the phone: reads the texts on screen, taps them, types into
 * fields, answers the Google sign-in chooser, follows the activities the app starts and goes back
 * to the one below when one finishes.
 */
class Phone(private var controller: ActivityController<out Activity>) {
    /** The activity on screen (a new instance after the app recreates it). */
    val activity: Activity get() = controller.get()

    companion object {
        private val started = mutableListOf<Phone>()

        fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): Phone =
            Phone(startActivity(cls, intent)).also { started += it; it.idle() }

        /**
         * Closes every phone started since the last call. Tests call it when they end: a screen
         * left running (an animation, a poller) stalls the screens of later tests in the JVM.
         */
        fun closeAll() {
            started.forEach { it.close() }
            started.clear()
        }
    }

    /**
     * Lets the main thread and the app's background work run for a while: [millis] on the main
     * looper's clock, with [sleep] ms of real time for the app's threads each 50 ms of it.
     */
    fun idle(millis: Long = 300, sleep: Long = 5) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(sleep)
            roots().flatMap { surfacesIn(it) }.filter { laidOut.add(it) }.forEach(::layOut)
            follow()
        }
    }

    private val laidOut = mutableSetOf<SurfaceView>()

    /** Activities of the manifest that the app started and that can't be opened here (the J2ME runtime, in javax.*). */
    val notOpened = mutableListOf<Intent>()

    /** Waits until [text] shows, for up to [millis]. */
    fun waitFor(text: String, millis: Long = 10_000): Phone = until(millis, "\"$text\" on screen") { text in texts() }

    /** Idles until [done], for at most [millis]. */
    fun until(millis: Long = 15_000, what: String, done: () -> Boolean): Phone {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${texts()}" }
            idle(100)
        }
        return this
    }

    /** The current activity's windows: its own first, then dialogs and popups above it. */
    fun roots(): List<View> {
        val all = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        return all.drop(all.indexOf(activity.window.decorView)).filter { it.isAttachedToWindow }
    }

    // Laid out first, as a frame on the phone would, so lazy lists hold the items that show.
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun semanticsRoots(): List<SemanticsNode> =
        roots().flatMap { composeRoots(it) }.onEach { it.measureAndLayoutForTest() }.map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun composeRoots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun textsOf(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun viewTexts(v: View): List<String> = when {
        v is TextView && v.isShown -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts and content descriptions on screen, top to bottom of each window. */
    fun texts(): List<String> =
        semanticsRoots().flatMap { root -> nodes(root).flatMap { textsOf(it) } } + roots().flatMap { viewTexts(it) }

    /** Taps the control that shows [text] (a label or a content description), topmost window first. */
    fun tap(text: String): Phone {
        val node = semanticsRoots().reversed().flatMap { nodes(it) }.firstOrNull { text in textsOf(it) }
            ?: error("\"$text\" not on screen; shown: ${texts()}")
        var clickable: SemanticsNode? = node
        while (clickable != null && clickable.config.getOrNull(SemanticsActions.OnClick) == null) clickable = clickable.parent
        checkNotNull(clickable) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** The centre of the text [text] on screen, in the window's pixels. */
    fun centreOf(text: String): Offset = semanticsRoots().reversed().flatMap { nodes(it) }
        .firstOrNull { text in textsOf(it) }?.boundsInWindow?.center ?: error("\"$text\" not on screen; shown: ${texts()}")

    private var fingerDownAt = 0L

    /** One finger's touch [action] (MotionEvent.ACTION_DOWN puts it down) at [at], in the window's pixels; then a frame passes. */
    fun touch(action: Int, at: Offset): Phone {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) fingerDownAt = now
        MotionEvent.obtain(fingerDownAt, now, action, at.x, at.y, 0).also { activity.window.decorView.dispatchTouchEvent(it) }.recycle()
        idle(50)
        return this
    }

    /**
     * Drags what shows [label] 150 px up with a finger speeding up, and returns how far it moved.
     * (Even steps would keep the finger still on a view that follows it: Compose passes on no such move.)
     */
    fun dragUp(label: String): Float {
        val from = centreOf(label)
        touch(MotionEvent.ACTION_DOWN, from)
        for (step in 1..5) touch(MotionEvent.ACTION_MOVE, from - Offset(0f, 6f * step * step))
        touch(MotionEvent.ACTION_UP, from - Offset(0f, 150f))
        return from.y - centreOf(label).y
    }

    /** Types [value] into the text field that shows [field] (its label, placeholder or text), or the first field. */
    fun type(field: String?, value: String): Phone {
        val editable = semanticsRoots().reversed().flatMap { nodes(it) }
            .filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val node = editable.firstOrNull { f -> field == null || nodes(f).any { field in textsOf(it) } }
            ?: error("no text field \"$field\"; shown: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }

    private val opened = mutableListOf<ActivityController<out Activity>>(controller)

    /**
     * Leaves the app for good: every activity this phone went through is destroyed, so no screen's
     * coroutines or emulator threads run on into the next test.
     */
    fun close() = endActivities(opened)

    fun back(): Phone {
        (activity as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: activity.onBackPressed()
        idle()
        return this
    }

    /**
     * Answers the Google sign-in chooser the app opened, as a person picking the account
     * [name] <[email]> would: the account comes back with an ID token that names it.
     */
    fun signInAs(name: String, email: String): Phone {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no sign-in screen was opened")
        val claims = org.json.JSONObject().put("sub", "uid-" + email.substringBefore('@')).put("email", email).put("name", name)
        val idToken = listOf("{\"alg\":\"none\"}", claims.toString(), "")
            .joinToString(".") { android.util.Base64.encodeToString(it.toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING) }
        val account = GoogleSignInAccount.zab(
            org.json.JSONObject().put("id", claims.getString("sub")).put("tokenId", idToken).put("email", email)
                .put("displayName", name).put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", email)
                .put("grantedScopes", org.json.JSONArray()).toString()
        )
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
        return this
    }

    /**
     * Moves to the app's activity that the current one started, or back to the one below when the
     * current one finishes, with the lifecycle calls the system makes.
     */
    private fun follow() {
        val next = shadowOf(activity).peekNextStartedActivity()
        // Only activities the manifest declares; others (the sign-in chooser, a browser) are outside the app.
        if (next == null || runCatching { activity.packageManager.getActivityInfo(next.component!!, 0) }.isFailure) {
            val below = opened.lastOrNull { it !== controller && !it.get().isFinishing }
            if (!activity.isFinishing || below == null) return
            val top = controller.pause()
            controller = below.restart().resume()
            opened -= top.stop().destroy()
            return idle()
        }
        shadowOf(activity).nextStartedActivity
        val cls = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            notOpened += next
            return
        }
        val below = controller.pause()
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(cls as Class<Activity>, next).setup()
        below.stop()
        opened += controller
        idle()
    }

    /** Draws every window, dialogs over the activity, into a PNG. */
    fun screenshot(file: File): File {
        idle(100)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots()) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            if (root !== decor) {
                canvas.drawColor(Color.argb(120, 0, 0, 0))
                // Dialog windows report no position here; the system centres them.
                if (at[0] == 0 && at[1] == 0) {
                    at[0] = (decor.width - root.width) / 2
                    at[1] = (decor.height - root.height) / 2
                }
            }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
