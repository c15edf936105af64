/*
 * A four-argument lambda that merges scope and index checks into a dirty mask. Unless that mask
 * says to skip, it calls AchievementCard on items[index].
 */
package com.evneza.app.achievements

import e0.w0_2

import k0.j_2
import k0.z_2

import kotlin.jvm.internal.Lambda

import y.c_2

internal class LazyItemsContent(
    private val items: List<AchievementItem>
) : Lambda<Unit>(4),
    Function4<c_2, Int, j_2?, Int, Unit> {
    override fun invoke(
        scope: c_2,
        index: Int,
        composer: j_2?,
        changed: Int
    ) {
        // When bits 0xe of changed are clear, f(scope) decides whether 4 or 2 is ORed in.
        // Otherwise changed is used unchanged.
        var dirty = if ((changed and 0xe) == 0) {
            (if ((composer as z_2).f(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // With bits 0x70 clear, d(index) adds 32 when true and 16 when false.
        if ((changed and 0x70) == 0) {
            dirty = dirty or if ((composer as z_2).d(index)) 32 else 16
        }
        // For example, changed 128 with f and d both false gives 2 or 128 or 16, which is 146, so
        // the call can skip.
        if ((dirty and 0x2db) == 146 && (composer as z_2).H()) {
            composer.c0()
            return
        }
        w0_2.r
        AchievementCard(items[index], composer, 8)
    }
}
