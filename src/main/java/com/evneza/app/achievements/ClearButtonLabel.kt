/*
 * A two-argument lambda that takes a composer and a changed mask. It passes k_2.D0(), the text
 * "Clear", d_2.l(v0.j_2.c, 16f) and the theme's lockedColor to e1_2.b, unless the skip test holds.
 */
package com.evneza.app.achievements

import androidx.compose.foundation.layout.d_2
import androidx.compose.material3.e1_2

import k0.j_2
import k0.z_2

import kotlin.jvm.internal.Lambda

import p6.AppColors

import r9.k_2

internal class ClearButtonLabel(
    private val currentTheme: AppColors
) : Lambda<Unit>(2),
    Function2<j_2?, Int, Unit> {
    override fun invoke(composer: j_2?, changed: Int) {
        // The cast to z_2 only happens after the 0xb test passes, because && stops early. Only
        // c0() runs when changed and 0xb equals 2 and H() is true. For example, changed 2 can
        // skip, but changed 3 always reaches e1_2.b.
        if ((changed and 0xb) == 2 && (composer as z_2).H()) {
            composer.c0()
        } else {
            e1_2.b(
                k_2.D0(),
                "Clear",
                d_2
                    .l(
                        v0.j_2.c,
                        16f
                    ),
                currentTheme.lockedColor,
                composer,
                432,
                0
            )
        }
    }
}
