/*
 * Runs the given callback at once, on the caller's thread.
 */
package com.evneza.app.achievements

private fun completeRefresh(onComplete: () -> Unit) {
            onComplete()
        }
