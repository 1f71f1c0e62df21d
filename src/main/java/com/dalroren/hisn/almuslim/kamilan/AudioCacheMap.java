package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache, keyed by the URI they are downloaded from. It holds at most maxSize
 * items: past that, the least recently used item is dropped and its cached file deleted, with the
 * outcome reported to deleteListener. Every map keeps its files in one directory, "audio_cache"
 * inside java.io.tmpdir, which Android sets to the app's cache directory.
 */
final class AudioCacheMap {

    interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleteResult);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener.StatusCallback statusCallback;
    DeleteResultListener deleteListener;

    private final int maxSize;
    // Access order: iteration starts at the least recently used item.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            final String path = pathOf(entry.getValue());
            eldest.remove();
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleteResult) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(entry.getKey(), path, deleteResult);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Notifies statusCallback only when the status changes. */
    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** Never null: an empty item stands in for a key the map does not hold. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** A name of its own for each URI (a SHA-1 of it), keeping the URI's extension. */
    String createFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** The directory and the item's file name; "" when the item has no file name. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    /** The cached file when it is there, else the URI itself. */
    synchronized String getLocation(String key) {
        String path = getPath(key);
        return isCached(key) && new File(path).exists() ? path : key;
    }

    /** Takes in every item of the other map; its items win over this map's of the same key. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    /** Writes every item, least recently used first, to the app's private file of that name. */
    synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.fileName);
                data.writeBoolean(item.cached);
                data.writeUTF(item.status.name());
                data.writeInt(item.progress);
            }
        } finally {
            data.close();
        }
    }

    /** Adds the items that save wrote; FileNotFoundException when the app has no such file. */
    synchronized void load(Context context, String fileName) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = obtain(data.readUTF());
                item.fileName = data.readUTF();
                item.cached = data.readBoolean();
                item.status = CacheItem.Status.valueOf(data.readUTF());
                item.progress = data.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            data.close();
        }
    }
}
