/*
 * A lambda that, unless the skip test holds, builds a node through rowComposer and emits three
 * children: a dot, a d_2.o gap and a count text. The dot's second s_2.c argument is read from
 * dotAlphaState through AchievementsScreen$lambda$16 on each invocation. The counts and percent
 * come in through the constructor and are not checked against each other. Two h0 groups with fixed
 * keys open before node setup, and m1_2.z runs after the last child.
 */
package com.evneza.app.achievements

import a1.s_2

import androidx.compose.material3.d6_2

import b2.d0_2

import e0.w0_2

import k0.j_2
import k0.m1_2
import k0.s3_2
import k0.u2_2
import k0.z_2

import kotlin.jvm.internal.Lambda

import l8.f_2

import p1.g_2

import p6.AppColors
import p6.AppFonts

import r9.k_2

import x.e1_2
import x.h_2

internal class ProgressCountContent(
    private val unlockedCount: Int,
    private val totalCount: Int,
    private val progressPercent: Int,
    private val currentTheme: AppColors,
    private val dotAlphaState: s3_2
) : Lambda<Unit>(2),
    Function2<j_2?, Int, Unit> {
    override fun invoke(composer: j_2?, changed: Int) {
        // Returns before any h0 group is opened, so nothing here needs closing on this path.
        if ((changed and 0xb) == 2 && (composer as z_2).H()) {
            composer.c0()
            return
        }
        // The gap value 6f is used twice: as the second a.u argument of rowModifier and as the
        // d_2.o width before the text. Changing it moves both.
        val base = v0.j_2.c
        val gap = 6f
        val rowModifier = androidx.compose.foundation.layout.a.u(base, 10f, gap)
        val verticalAlignment = f_2.E
        val rowComposer = composer as z_2

        // Row body, expanded inline
        rowComposer.h0(693286680)
        // The measurePolicy is computed from h_2.a_2 and verticalAlignment inside the first h0
        // group, before the second group opens.
        val measurePolicy = e1_2.a(h_2.a_2, verticalAlignment, rowComposer)
        rowComposer.h0(-1323940314)
        val compositeKeyHash = rowComposer.N
        val localMap = rowComposer.o()
        val nodeFactory = g_2.b
        val materialized = androidx.compose.ui.layout.a.n(rowModifier)
        // If rowComposer.a_2 is not a k0.d_2, zb.a.E0() is called and a NullPointerException is
        // thrown, so no children are emitted.
        if (rowComposer.a_2 !is k0.d_2) {
            zb.a.E0()
            throw NullPointerException()
        }
        rowComposer.k0()
        // The flag M chooses between n(nodeFactory) and w0(). A true M also forces the m1_2.t call
        // below.
        if (rowComposer.M) {
            rowComposer.n(nodeFactory)
        } else {
            rowComposer.w0()
        }
        // K1 is called twice in a fixed order: measurePolicy with g_2.f, then localMap with g_2.e.
        k_2.K1(rowComposer, measurePolicy, g_2.f)
        k_2.K1(rowComposer, localMap, g_2.e)
        val setCompositeKeyHash = g_2.i
        // m1_2.t runs when M is true, or when k_2.L applied to K() and compositeKeyHash returns
        // false.
        if (rowComposer.M || !k_2.L(rowComposer.K(), compositeKeyHash)) {
            m1_2.t(compositeKeyHash, rowComposer, compositeKeyHash, setCompositeKeyHash)
        }
        // The materialized modifier, a u2_2 wrapping rowComposer and the key 2058660585 go to a.r
        // before the children are emitted.
        com.google.android.gms.internal.ads.a.r(0, materialized, u2_2(rowComposer), rowComposer, 2058660585)

        // Pulsing status dot
        x.q_2.a(
            androidx.compose.foundation.a.g(
                androidx.compose.ui.draw.a.b(
                    androidx.compose.foundation.layout.d_2.l(base, 7f),
                    d0.f_2.a
                ),
                s_2.c(
                    androidx.compose.ui.graphics.a.c(4279286145L),
                    `AchievementsScreen$lambda$16`(dotAlphaState)
                )
            ),
            rowComposer,
            0
        )
        // Placed between the dot and the text, so reordering these calls changes the child order.
        androidx.compose.foundation.layout.a.e(
            androidx.compose.foundation.layout.d_2.o(base, gap),
            rowComposer,
            6
        )
        // For example, unlockedCount 3, totalCount 12 and progressPercent 25 give "3 / 12 (25%)".
        // The percent is shown as passed, not computed here.
        d6_2.b(
            "$unlockedCount / $totalCount ($progressPercent%)",
            null,
            currentTheme.textColor,
            w0_2.x0(11),
            null,
            d0_2.q,
            AppFonts.console,
            0L, null, null, 0L, 0, false, 0, 0, null, null,
            rowComposer,
            1772544,
            0,
            130962
        )
        // Runs after all three children, with the arguments false, true, false, false.
        m1_2.z(rowComposer, false, true, false, false)
    }
}
