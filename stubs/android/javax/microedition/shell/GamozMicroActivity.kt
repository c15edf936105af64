// Stand-in for the J2ME runtime's MIDlet activity (the runtime is a host program, not rebuilt here):
// it runs no MIDlet and only shows which one it was given, by name and by its prepared folder.
package javax.microedition.shell

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class GamozMicroActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "MIDlet: ${intent.getStringExtra("midletName")}\n${intent.data?.path}"
        })
    }
}
