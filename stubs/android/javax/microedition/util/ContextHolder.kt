// Stand-in for the J2ME runtime's context holder (the runtime is a host program, not rebuilt here):
// it keeps the application that the runtime's classes take their context from.
package javax.microedition.util

object ContextHolder {
    // Typed Any, not Application: Robolectric loads every javax.* class outside its sandbox, where
    // the app's android classes are other classes, so this file names none of them.
    @Volatile
    private var app: Any? = null

    @JvmStatic
    fun setApplication(application: Any) {
        app = application
    }

    @JvmStatic
    fun getApplication(): Any? = app
}
