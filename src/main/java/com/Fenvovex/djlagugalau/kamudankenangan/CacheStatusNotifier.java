package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * Implemented by the cache service; holds the listener type through which a cache map reports
 * the status changes of its items.
 */
public interface CacheStatusNotifier
{
    interface StatusChangeListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
