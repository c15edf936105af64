/*
 * Builds one status entry for each of the three cloud save slots of a game. parseSlotInfos first
 * normalizes the game title and ROM base name to lowercase letters and digits. For each slot from
 * 1 to 3 it then scans the whole save list and takes the first save that both matches the game and
 * sits in that slot. A filled slot carries the save's timestamp and the save object. The class
 * keeps no state, and INSTANCE is its only instance.
 */
package com.evneza.app.emulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class CloudSlotManager {
    public static final int $stable = 0;
    public static final CloudSlotManager INSTANCE = new CloudSlotManager();

    private CloudSlotManager() {
    }

    public final List<CloudSlotInfo> parseSlotInfos(List<CloudSaveItem> saves, String gameTitle, String romBaseName) {
        Intrinsics.checkNotNullParameter(saves, "saves");
        Intrinsics.checkNotNullParameter(gameTitle, "gameTitle");
        Intrinsics.checkNotNullParameter(romBaseName, "romBaseName");
        
        String lowerRom = romBaseName.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerRom, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        Pattern romPattern = Pattern.compile("[^a-z0-9]");
        Intrinsics.checkNotNullExpressionValue(romPattern, "compile(pattern)");
        // Lowercasing before stripping lets the [^a-z0-9] pattern keep letters, so
        // "Super_Mario-Bros 3" becomes "supermariobros3".
        String normalizedRom = romPattern.matcher(lowerRom).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(normalizedRom, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
        
        String lowerTitle = gameTitle.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerTitle, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        Pattern titlePattern = Pattern.compile("[^a-z0-9]");
        Intrinsics.checkNotNullExpressionValue(titlePattern, "compile(pattern)");
        String normalizedTitle = titlePattern.matcher(lowerTitle).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(normalizedTitle, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
        
        // Slots 1..3
        IntRange slotRange = new IntRange(1, 3);
        // collectionSizeOrDefault gives the range size, so the list starts with capacity 3.
        ArrayList<CloudSlotInfo> slotInfos = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(slotRange, 10));
        IntIterator it = slotRange.iterator();
        while (it.hasNext()) {
            int slot = it.nextInt();
            CloudSaveItem match = null;
            // Each slot rescans the full list in order, so when several saves fit one slot the
            // earliest in the list wins and later ones are ignored.
            Iterator<CloudSaveItem> it2 = saves.iterator();
            while (true) {
                if (it2.hasNext()) {
                    CloudSaveItem cloudSaveItem = it2.next();
                    
                    String lowerSaveTitle = cloudSaveItem.getGameTitle().toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerSaveTitle, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    Pattern saveTitlePattern = Pattern.compile("[^a-z0-9]");
                    Intrinsics.checkNotNullExpressionValue(saveTitlePattern, "compile(pattern)");
                    String normalizedSaveTitle = saveTitlePattern.matcher(lowerSaveTitle).replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(normalizedSaveTitle, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
                    
                    String lowerSaveId = cloudSaveItem.getGameId().toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerSaveId, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    Pattern saveIdPattern = Pattern.compile("[^a-z0-9]");
                    Intrinsics.checkNotNullExpressionValue(saveIdPattern, "compile(pattern)");
                    String normalizedSaveId = saveIdPattern.matcher(lowerSaveId).replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(normalizedSaveId, "nativePattern.matcher(in\u2026).replaceAll(replacement)");

                    // A save matches if its raw title equals the game title or ROM name ignoring
                    // case, or its normalized title equals either normalized name or contains or
                    // is contained in the normalized ROM name, or its normalized game ID equals
                    // either normalized name. For example, save title "Mario" normalizes to
                    // "mario", which is contained in "supermariobros", so it matches that ROM. The
                    // length checks keep titles or IDs made only of punctuation out of the
                    // normalized tests.
                    boolean matchesGameOrRom = StringsKt.equals(cloudSaveItem.getGameTitle(), gameTitle, true) || 
                                               StringsKt.equals(cloudSaveItem.getGameTitle(), romBaseName, true) ||
                                               (normalizedSaveTitle.length() > 0 && (
                                                   Intrinsics.areEqual(normalizedSaveTitle, normalizedRom) || 
                                                   Intrinsics.areEqual(normalizedSaveTitle, normalizedTitle) || 
                                                   StringsKt.contains(normalizedRom, normalizedSaveTitle, false) ||
                                                   StringsKt.contains(normalizedSaveTitle, normalizedRom, false)
                                               )) ||
                                               (normalizedSaveId.length() > 0 && (
                                                   Intrinsics.areEqual(normalizedSaveId, normalizedRom) || 
                                                   Intrinsics.areEqual(normalizedSaveId, normalizedTitle)
                                               ));

                    // Saves stored with slot 0 are treated as slot 1
                    if (matchesGameOrRom && (cloudSaveItem.getSlot() == slot || (slot == 1 && cloudSaveItem.getSlot() == 0))) {
                        // Breaking here keeps the first qualifying save and skips the rest of the
                        // list for this slot.
                        match = cloudSaveItem;
                        break;
                    }
                } else {
                    break;
                }
            }
            
            // match stays null when nothing matched, which produces the EMPTY entry.
            if (match != null) {
                // The save's timestamp becomes the slot's label, with the matched save attached
                // for later use.
                slotInfos.add(new CloudSlotInfo(slot, true, match.getTimestamp(), match));
            } else {
                slotInfos.add(new CloudSlotInfo(slot, false, "EMPTY", null));
            }
        }
        return slotInfos;
    }
}
