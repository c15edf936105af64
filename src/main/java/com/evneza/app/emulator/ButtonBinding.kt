/*
 * Maps one bit and name to a default, overridable key.
 */
package com.evneza.app.emulator

data class ButtonBinding(
    val bit: Int,
    val name: String,
    val defaultKey: Int,
    var customKey: Int = defaultKey
)
