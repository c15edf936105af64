/*
 * Reports a cloud upload Result as a toast, with the success value shown briefly or the failure's
 * message shown longer.
 */
package com.evneza.app.emulator

import android.widget.Toast

internal fun Ps2EmulatorActivity.cloudUploadResult(result: Result<String>) {
                if (result.isSuccess) {
                    Toast.makeText(this@cloudUploadResult, "☁️ ${result.getOrNull()}", Toast.LENGTH_SHORT).show()
                }
                // A successful Result has no exception and a failed one always has one, so exactly
                // one of the two toasts appears.
                result.exceptionOrNull()?.let {
                    Toast.makeText(this@cloudUploadResult, "Cloud Upload: ${it.message}", Toast.LENGTH_LONG).show()
                }
}
