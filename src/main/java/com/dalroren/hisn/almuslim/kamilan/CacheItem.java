package com.dalroren.hisn.almuslim.kamilan;

/**
 * One item of an AudioCacheMap: its status, download progress, whether its file is cached, and
 * the name of that file inside the map's directory.
 */
public final class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED }

    Status status = Status.READY;
    int progress;
    boolean cached;
    String fileName = "";

    /** A new item of no file, never null. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
