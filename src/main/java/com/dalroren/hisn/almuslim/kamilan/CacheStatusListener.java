package com.dalroren.hisn.almuslim.kamilan;

/**
 * Implemented by whatever follows the status of cache items.
 */
interface CacheStatusListener {

    interface StatusCallback {
        /** fileName is the item's key, the URI it was downloaded from. */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
