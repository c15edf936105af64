/*
 * A lambda that builds a points label for one item and passes it to d6_2.b with size
 * w0_2.v0(10.5), d0_2.q and the console font. The theme colour it uses depends on whether the item
 * is unlocked. The item, flag and theme are fixed at construction.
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

internal class ItemPointsContent(
    private val item: AchievementItem,
    private val isUnlocked: Boolean,
    private val currentTheme: AppColors
) : Lambda<Unit>(2),
    Function2<j_2?, Int, Unit> {
    override fun invoke(composer: j_2?, changed: Int) {
        if ((changed and 0xb) == 2 && (composer as z_2).H()) {
            composer.c0()
        } else {
            // For example, points 50 with isUnlocked false gives "+50 XP" in lockedColor, and
            // isUnlocked true switches it to unlockedColor. The a.u modifier uses 7f and 3f on
            // v0.j_2.c.
            d6_2.b(
                "+" + item.points + " XP",
                androidx.compose.foundation.layout.a
                    .u(
                        v0.j_2.c,
                        7f,
                        3f
                    ),
                if (isUnlocked) currentTheme.unlockedColor else currentTheme.lockedColor,
                w0_2.v0(10.5),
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
