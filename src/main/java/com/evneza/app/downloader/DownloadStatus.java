/*
 * Enumerates six download states; getEntries returns an EnumEntries list built once from values()
 * and cached.
 */
package com.evneza.app.downloader;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DownloadStatus {
    IDLE,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    ERROR;

    private static final EnumEntries<DownloadStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DownloadStatus> getEntries() {
        return $ENTRIES;
    }
}
