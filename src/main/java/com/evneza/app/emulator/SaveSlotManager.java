/*
 * Keeps each game's active save slot, limited to 1–3, in private SharedPreferences, and maps slots
 * to files named baseName_slotN.savestate in a save directory. Reading slot 1 falls back to a
 * legacy baseName_user.savestate file when no slot-1 file exists, while writes always target the
 * slot file. getSlotInfo and getAllSlotsInfo build a SlotInfo record per slot with occupancy, a
 * formatted modification time and a size.
 */
package com.evneza.app.emulator;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class SaveSlotManager {
    public static final SaveSlotManager INSTANCE = new SaveSlotManager();
    private static final String PREFS_NAME = "evneza_save_slot_prefs";
    private static final String KEY_ACTIVE_SLOT = "active_slot_";
    public static final int $stable = 0;

    private SaveSlotManager() {
    }

    public final int getActiveSlot(Context context, String gameId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(gameId, "gameId");
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key is "active_slot_" plus the game id, and a missing value means slot 1. Stored
        // values are clamped on read, so 5 becomes 3 and 0 becomes 1.
        return RangesKt.coerceIn(sharedPreferences.getInt(KEY_ACTIVE_SLOT + gameId, 1), 1, 3);
    }

    public final void setActiveSlot(Context context, String gameId, int slot) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(gameId, "gameId");
        // Clamps before writing, so an out-of-range slot is saved as the nearest valid one.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_ACTIVE_SLOT + gameId, RangesKt.coerceIn(slot, 1, 3)).apply();
    }

    /**
     * Creates the directory when it is missing. Unlike the write path, this does not clamp the
     * slot, so slot 7 maps to baseName_slot7.savestate.
     */
    public final File getSaveFile(File saveDir, String baseName, int slot) {
        Intrinsics.checkNotNullParameter(saveDir, "saveDir");
        Intrinsics.checkNotNullParameter(baseName, "baseName");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        switch (slot) {
            case 1:
                File fileSlot1 = new File(saveDir, baseName + "_slot1.savestate");
                File fileUser = new File(saveDir, baseName + "_user.savestate");
                // Fall back to the legacy user save only when slot 1 has never been written
                if (!fileSlot1.exists() && fileUser.exists()) {
                    return fileUser;
                }
                return fileSlot1;
            case 2:
                return new File(saveDir, baseName + "_slot2.savestate");
            case 3:
                return new File(saveDir, baseName + "_slot3.savestate");
            default:
                return new File(saveDir, baseName + "_slot" + slot + ".savestate");
        }
    }

    /**
     * Clamps the slot and never returns the legacy _user file. After the first write to slot 1,
     * reads of slot 1 use the new file instead of the legacy one.
     */
    public final File getTargetSaveFileForWriting(File saveDir, String baseName, int slot) {
        Intrinsics.checkNotNullParameter(saveDir, "saveDir");
        Intrinsics.checkNotNullParameter(baseName, "baseName");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        int s = RangesKt.coerceIn(slot, 1, 3);
        return new File(saveDir, baseName + "_slot" + s + ".savestate");
    }

    public final SlotInfo getSlotInfo(File saveDir, String baseName, int slot) {
        long size;
        Intrinsics.checkNotNullParameter(saveDir, "saveDir");
        Intrinsics.checkNotNullParameter(baseName, "baseName");
        File slotFile = getSaveFile(saveDir, baseName, slot);
        boolean exists = slotFile.exists();
        // A zero-length file counts as empty: the timestamp is "Empty" and the size is 0.
        boolean isOccupied = exists && slotFile.length() > 0;
        // The modification time is formatted as month, day, and 12-hour time with an AM/PM marker,
        // in the default locale.
        String timestamp = isOccupied ? new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault()).format(new Date(slotFile.lastModified())) : "Empty";
        Intrinsics.checkNotNull(timestamp);
        if (isOccupied) {
            size = slotFile.length();
        } else {
            size = 0;
        }
        return new SlotInfo(slot, isOccupied, slotFile, timestamp, size);
    }

    public final List<SlotInfo> getAllSlotsInfo(File saveDir, String baseName) {
        Intrinsics.checkNotNullParameter(saveDir, "saveDir");
        Intrinsics.checkNotNullParameter(baseName, "baseName");
        IntRange slotRange = new IntRange(1, 3);
        // The list capacity comes from the range size, which is 3.
        ArrayList<SlotInfo> slotInfos = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(slotRange, 10));
        IntIterator it = slotRange.iterator();
        while (it.hasNext()) {
            int slot = it.nextInt();
            slotInfos.add(INSTANCE.getSlotInfo(saveDir, baseName, slot));
        }
        return slotInfos;
    }
}
