package com.evneza.app.emulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import r9.k_2;

import s9.o_2;

public final class CloudSlotManager {
    public static final int $stable = 0;
    public static final CloudSlotManager INSTANCE = new CloudSlotManager();

    private CloudSlotManager() {
    }

    /**
     * Always returns three entries, for slots 1, 2 and 3 in that order. Each slot takes the first
     * matching save in list order, or an EMPTY entry with no item. An empty saves list gives three
     * EMPTY entries.
     */
    public final List<CloudSlotInfo> parseSlotInfos(List<CloudSaveItem> saves, String gameTitle, String romBaseName) {
        k_2.Z(saves, "saves");
        k_2.Z(gameTitle, "gameTitle");
        k_2.Z(romBaseName, "romBaseName");
        
        Locale locale = Locale.ROOT;
        // Names are compared after lowercasing in Locale.ROOT and removing every character outside
        // a-z and 0-9. For example, "Super Mario-64" becomes "supermario64". Locale.ROOT keeps the
        // result independent of the device language.
        String lowerRom = romBaseName.toLowerCase(locale);
        k_2.Y(lowerRom, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        Pattern romPattern = Pattern.compile("[^a-z0-9]");
        k_2.Y(romPattern, "compile(pattern)");
        String normalizedRom = romPattern.matcher(lowerRom).replaceAll("");
        k_2.Y(normalizedRom, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
        
        Locale locale2 = Locale.ROOT;
        String lowerTitle = gameTitle.toLowerCase(locale2);
        k_2.Y(lowerTitle, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        Pattern titlePattern = Pattern.compile("[^a-z0-9]");
        k_2.Y(titlePattern, "compile(pattern)");
        String normalizedTitle = titlePattern.matcher(lowerTitle).replaceAll("");
        k_2.Y(normalizedTitle, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
        
        // Slots 1..3
        ja.e_2 slotRange = new ja.g_2(1, 3);
        ArrayList arrayList = new ArrayList(o_2.m1(slotRange));
        ja.f_2 it = slotRange.iterator();
        while (it.c) {
            int slot = it.d();
            Object obj = null;
            Iterator it2 = saves.iterator();
            while (true) {
                if (it2.hasNext()) {
                    Object next = it2.next();
                    CloudSaveItem cloudSaveItem = (CloudSaveItem) next;
                    
                    // The save's title and id are normalized again for every slot, in the same way
                    // as the inputs.
                    String lowerSaveTitle = cloudSaveItem.getGameTitle().toLowerCase(locale2);
                    k_2.Y(lowerSaveTitle, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    Pattern saveTitlePattern = Pattern.compile("[^a-z0-9]");
                    k_2.Y(saveTitlePattern, "compile(pattern)");
                    String normalizedSaveTitle = saveTitlePattern.matcher(lowerSaveTitle).replaceAll("");
                    k_2.Y(normalizedSaveTitle, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
                    
                    String lowerSaveId = cloudSaveItem.getGameId().toLowerCase(locale2);
                    k_2.Y(lowerSaveId, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    Pattern saveIdPattern = Pattern.compile("[^a-z0-9]");
                    k_2.Y(saveIdPattern, "compile(pattern)");
                    String normalizedSaveId = saveIdPattern.matcher(lowerSaveId).replaceAll("");
                    k_2.Y(normalizedSaveId, "nativePattern.matcher(in\u2026).replaceAll(replacement)");

                    // A save title or id that strips to nothing, such as "---", is left out of the
                    // normalized checks. Only the raw-title checks can match it.
                    boolean matchesGameOrRom = ma.j_2.c2(cloudSaveItem.getGameTitle(), gameTitle) || 
                                               ma.j_2.c2(cloudSaveItem.getGameTitle(), romBaseName) ||
                                               (normalizedSaveTitle.length() > 0 && (
                                                   k_2.L(normalizedSaveTitle, normalizedRom) || 
                                                   k_2.L(normalizedSaveTitle, normalizedTitle) || 
                                                   ma.j_2.V1(normalizedRom, normalizedSaveTitle, false) ||
                                                   ma.j_2.V1(normalizedSaveTitle, normalizedRom, false)
                                               )) ||
                                               (normalizedSaveId.length() > 0 && (
                                                   k_2.L(normalizedSaveId, normalizedRom) || 
                                                   k_2.L(normalizedSaveId, normalizedTitle)
                                               ));

                    // Saves stored with slot 0 are treated as slot 1
                    if (matchesGameOrRom && (cloudSaveItem.getSlot() == slot || (slot == 1 && cloudSaveItem.getSlot() == 0))) {
                        // Only the first match counts. Later saves for the same game and slot are
                        // ignored.
                        obj = next;
                        break;
                    }
                } else {
                    break;
                }
            }
            
            // obj stays null when nothing matched, which produces the EMPTY entry.
            CloudSaveItem match = (CloudSaveItem) obj;
            if (match != null) {
                arrayList.add(new CloudSlotInfo(slot, true, match.getTimestamp(), match));
            } else {
                // "EMPTY" takes the place of the timestamp that a filled slot carries.
                arrayList.add(new CloudSlotInfo(slot, false, "EMPTY", null));
            }
        }
        return arrayList;
    }
}
