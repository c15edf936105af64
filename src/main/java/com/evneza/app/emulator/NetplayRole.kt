/*
 * Whether this device hosts netplay, joins as a client, or neither.
 */
package com.evneza.app.emulator

enum class NetplayRole { NONE, HOST, CLIENT }
