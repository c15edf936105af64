/*
 * Holds a file-private lambda that does nothing when invoked.
 */
package com.evneza.app.emulator

private val noOpCallback: () -> Unit = {}
