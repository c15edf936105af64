package com.evneza.app.emulator

import android.widget.Toast

internal fun Ps2EmulatorActivity.cloudUploadResult(it: Result<String>) {
                // Success shows the returned string. Failure shows the exception message in a
                // longer toast.
                if (it.isSuccess) {
                    Toast.makeText(this@cloudUploadResult, "☁️ ${it.getOrNull()}", Toast.LENGTH_SHORT).show()
                }
                it.exceptionOrNull()?.let {
                    Toast.makeText(this@cloudUploadResult, "Cloud Upload: ${it.message}", Toast.LENGTH_LONG).show()
                }
}
