/*
 * A lambda that passes the fixed "🔒 LOCKED" text to d6_2.b. With it go a.u(v0.j_2.c, 7f, 3f), the
 * theme's lockedColor, w0_2.v0(8.5), d0_2.h and the console font. It calls c0() instead when the
 * skip test holds.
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

internal class LockedLabelContent(
    private val currentTheme: AppColors
) : Lambda<Unit>(2),
    Function2<j_2?, Int, Unit> {
    override fun invoke(composer: j_2?, changed: Int) {
        // The composer is cast to z_2 only after changed passes the 0xb equals 2 test.
        if ((changed and 0xb) == 2 && (composer as z_2).H()) {
            composer.c0()
        } else {
            d6_2.b(
                "🔒 LOCKED",
                androidx.compose.foundation.layout.a
                    .u(
                        v0.j_2.c,
                        7f,
                        3f
                    ),
                currentTheme.lockedColor,
                w0_2.v0(8.5),
                null,
                d0_2.h,
                AppFonts.console,
                0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                1772598,
                0,
                130960
            )
        }
    }
}
