package com.evneza.app.downloader;

public enum DownloadStatus {
    IDLE,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    ERROR;

    /**
     * Built from values(), so it lists the constants in declaration order.
     */
    private static final z9.a $ENTRIES = zb.a.d0(values());

    public static z9.a getEntries() {
        return $ENTRIES;
    }
}
