package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * One cached audio item: its file path (relative to the cache directory), its size, its status,
 * and whether its file is saved on disk.
 */
public class CacheItem
{
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path;
    public int size;
    public Status status;
    public boolean saved;

    public CacheItem(String path, int size, Status status, boolean saved) {
        this.path = path;
        this.size = size;
        this.status = status;
        this.saved = saved;
    }

    // an item that is not in any map: no path, nothing saved
    static CacheItem empty() {
        return new CacheItem("", 0, Status.READY, false);
    }
}
