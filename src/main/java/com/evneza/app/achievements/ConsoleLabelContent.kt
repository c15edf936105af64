/*
 * A lambda that takes a composer and a changed mask and passes the stored consoleLabel to d6_2.b.
 * With it go a.u(v0.j_2.c, 5f, 2f), the theme's labelColor, w0_2.v0(8.5), d0_2.q and the console
 * font. The label is fixed when the object is built, so a new label needs a new instance.
 */
package com.evneza.app.achievements

import androidx.compose.material3.d6_2

import b2.d0_2

import e0.w0_2

import k0.j_2
import k0.z_2

import kotlin.jvm.internal.Lambda

import p6.AppColors
import p6.AppFonts

internal class ConsoleLabelContent(
    private val currentTheme: AppColors,
    private val consoleLabel: String
) : Lambda<Unit>(2),
    Function2<j_2?, Int, Unit> {
    override fun invoke(composer: j_2?, changed: Int) {
        // When the low mask bits equal 2 and H() is true, c0() replaces the d6_2.b call.
        if ((changed and 0xb) == 2 && (composer as z_2).H()) {
            composer.c0()
        } else {
            d6_2.b(
                consoleLabel,
                androidx.compose.foundation.layout.a
                    .u(
                        v0.j_2.c,
                        5f,
                        2f
                    ),
                currentTheme.labelColor,
                w0_2.v0(8.5),
                null,
                d0_2.q,
                AppFonts.console,
                0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                1772592,
                0,
                130960
            )
        }
    }
}
