/*
 * A click handler that does nothing; invoking it returns Unit.
 */
package com.evneza.app.ui

private object DownloadsScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
