/*
 * Holds two LRU caches under one byte budget: BitmapDrawables for the image loader, and Bitmaps
 * for Picasso through its Cache interface. Both maps iterate from the least recently used entry,
 * and sizes are counted in bitmap bytes. When one side adds data, the other side is trimmed first,
 * then the adding side if the total is still over budget. Image loader keys of the form url@filter
 * are also indexed by url, so callers can find every cached filtered variant of an image.
 */
package org.telegram.hojjat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.squareup.picasso.Cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImagesCache implements Cache {

    private static final String TAG = "ImagesCache";

    /**
     * Picasso keys carry the URI before this character; clearKeyUri depends on it.
     */
    final static char KEY_SEPARATOR = '\n';
    private static final int FROM_IMAGE_LOADER = 0;
    private static final int FROM_PICASSO = 1;

    private final LinkedHashMap<String, BitmapDrawable> imgLoaderMap;
    private final LinkedHashMap<String, Bitmap> picassoMap;
    private int maxSize;
    /**
     * Running byte totals for each map, updated on every put, replace, remove and eviction;
     * totalSize adds them for comparison with maxSize.
     */
    private int imgLoaderSize;
    private int picassoSize;

    /**
     * Maps a url to the filter suffixes cached for it. put, removals and eviction keep it in step
     * with imgLoaderMap. It is insertion ordered, unlike the two caches.
     */
    private final LinkedHashMap<String, ArrayList<String>> imgLoaderMapFilters;

    public ImagesCache(int maxByteSize) {
        if (maxByteSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }
        maxSize = maxByteSize;
        // The true flag selects access order: each get or put moves the entry to the most recent
        // end, so the trim loops evict from the start of iteration.
        picassoMap = new LinkedHashMap<>(0, 0.75f, true);
        imgLoaderMap = new LinkedHashMap<>(0, 0.75f, true);
        imgLoaderMapFilters = new LinkedHashMap<>();
    }

    /**
     * Returns the value for {@code key} if it exists in the cache. If a value
     * was returned, it is moved to the head of the queue. This returns null if
     * a value is not cached.
     */
    public final BitmapDrawable getBitmapDrawable(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        BitmapDrawable mapValue;
        synchronized (this) {
            mapValue = imgLoaderMap.get(key);
            if (mapValue == null) {
                return null;
            }
        }
        return mapValue;
    }

    public synchronized ArrayList<String> getFilterKeys(String originalUrl){
        ArrayList<String> keys = imgLoaderMapFilters.get(originalUrl);
        if(keys!=null){
            // Returns a copy so callers can iterate while the cache edits the stored list. Returns
            // null when no filtered variant of the url is cached.
            return new ArrayList<>(keys);
        } else {
            return null;
        }
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     *
     * @return the previous value mapped by {@code key}
     */
    public BitmapDrawable put(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        BitmapDrawable previous;
        synchronized (this) {
            // Adds the new size first, then subtracts the replaced value's size. Replacing a 4 MB
            // bitmap with a 1 MB one lowers the total by 3 MB.
            imgLoaderSize += sizeOf(value);
            previous = imgLoaderMap.put(key, value);
            if (previous != null) {
                imgLoaderSize -= sizeOf(previous);
            }

            // "photo@100_100" files filter "100_100" under "photo". A key with no "@" gets no
            // filter entry. With two "@", only the middle part is kept.
            String[] split = key.split("@");
            if(split.length>1) {
                ArrayList<String> list = imgLoaderMapFilters.get(split[0]);
                if(list==null){
                    list = new ArrayList<>();
                    imgLoaderMapFilters.put(split[0], list);
                }
                if(!list.contains(split[1])){
                    list.add(split[1]);
                }
            }
        }

        if (previous != null) {
            // Runs outside the synchronized block, after the replacement is already in the map.
            imgLoaderEntryRemoved(false, key, previous, value);
        }

        // The new key is exempt from eviction, so an entry larger than maxSize stays cached after
        // the trim.
        trimToSize(maxSize, key, FROM_IMAGE_LOADER);
        return previous;
    }

    /**
     * Remove the eldest entries until the total of remaining entries is at or
     * below the requested size.
     *
     * @param ignore_key the item with this key won't be removed if necessary
     * @param source which cache hit this call
     *
     * @param maxSize the maximum size of the cache before returning. May be -1
     *            to evict even 0-sized elements.
     */
    private void trimToSize(int maxSize, String ignore_key, int source) {
        synchronized (this) {
            // Evicts from the other cache first. For example, an image loader put that goes 2 MB
            // over budget drops Picasso bitmaps first. It touches image loader entries only if
            // Picasso alone cannot free enough.
            if(source==FROM_IMAGE_LOADER) {
                trimPicassoCacheToSize(maxSize);
                if (totalSize() >= maxSize) {
                    trimImageLoaderCacheToSize(maxSize, ignore_key);
                }
            }
            else if(source==FROM_PICASSO) {
                trimImageLoaderCacheToSize(maxSize, null);
                if (totalSize() >= maxSize) {
                    trimPicassoCacheToSize(maxSize);
                }
            }
        }
    }

    private void trimImageLoaderCacheToSize(int maxSize, String ignore_key){
        for (Iterator<Map.Entry<String, BitmapDrawable>> i = imgLoaderMap.entrySet().iterator(); i.hasNext(); ) {
            // Stops once the total is at or under the budget. evictAll passes -1, which no total
            // can reach, so every entry except ignore_key is removed.
            if(totalSize()<=maxSize || imgLoaderMap.isEmpty()) {
                break;
            }
            Map.Entry<String, BitmapDrawable> toEvict = i.next();
            final String key = toEvict.getKey();
            if(ignore_key!=null && ignore_key.equals(key)) {
                continue;
            }
            final BitmapDrawable value = toEvict.getValue();
            imgLoaderSize -= sizeOf(value);
            i.remove();
            // Keeps the url-to-filter index from listing variants that are no longer cached.
            removeFilterKey(key);
            imgLoaderEntryRemoved(true, key, value, null);
        }
    }

    /**
     * Drops the filter of an "@" key from its URL's list, and the list once it is empty.
     */
    private void removeFilterKey(String key) {
        String[] split = key.split("@");
        if(split.length>1) {
            ArrayList<String> list = imgLoaderMapFilters.get(split[0]);
            if (list != null) {
                list.remove(split[1]);
                if(list.isEmpty()){
                    imgLoaderMapFilters.remove(split[0]);
                }
            }
        }
    }

    private void trimPicassoCacheToSize(int maxSize){
        // Each pass evicts the least recently used bitmap. The loop guard and the check after it
        // treat a negative size, or a non-zero size with an empty map, as a size that no longer
        // matches the entries.
        while (picassoSize >= 0 && (!picassoMap.isEmpty() || picassoSize == 0)) {
            if(totalSize()<=maxSize || picassoMap.isEmpty()) {
                break;
            }
            Map.Entry<String, Bitmap> toEvict = picassoMap.entrySet().iterator().next();
            final String key = toEvict.getKey();
            final Bitmap value = toEvict.getValue();
            picassoMap.remove(key);
            picassoSize -= sizeOf(value);
        }
        if (picassoSize < 0 || (picassoMap.isEmpty() && picassoSize != 0)) {
            throw new IllegalStateException(getClass().getName()
                    + ".sizeOf() is reporting inconsistent results!");
        }
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final BitmapDrawable imgLoaderRemove(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        BitmapDrawable previous;
        synchronized (this) {
            previous = imgLoaderMap.remove(key);
            if (previous != null) {
                imgLoaderSize -= sizeOf(previous);
                removeFilterKey(key);
            }
        }

        if (previous != null) {
            imgLoaderEntryRemoved(false, key, previous, null);
        }

        return previous;
    }

    /**
     * Called for image loader entries that have been evicted, removed or replaced.
     */
    protected void imgLoaderEntryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
    }

    /**
     * Returns whether the image loader cache holds an entry for {@code key}.
     */
    public synchronized boolean imgLoaderContains(String key) {
        return imgLoaderMap.containsKey(key);
    }

    /**
     * Clear the cache, calling {@link #imgLoaderEntryRemoved} on each removed entry.
     */
    public final void evictAll() {
        // With -1, Picasso is drained first, then the image loader, and each image loader entry is
        // reported as evicted.
        trimToSize(-1, null, FROM_IMAGE_LOADER);
    }

    @Override
    public Bitmap get(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        Bitmap mapValue;
        synchronized (this) {
            // Reading through get refreshes the entry's place in the access-ordered map.
            mapValue = picassoMap.get(key);
            if (mapValue == null) {
                return null;
            }
        }
        return mapValue;
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            throw new NullPointerException("key == null || bitmap == null");
        }

        Bitmap previous;
        synchronized (this) {
            picassoSize += sizeOf(bitmap);
            previous = picassoMap.put(key, bitmap);
            if (previous != null) {
                picassoSize -= sizeOf(previous);
            }
        }
        // Unlike put, the key just set is not exempt, so a bitmap that alone exceeds maxSize is
        // evicted straight away.
        trimToSize(maxSize, key, FROM_PICASSO);
    }

    @Override
    public int size() {
        return totalSize();
    }

    @Override
    public int maxSize() {
        return maxSize;
    }

    @Override
    public void clear() {
        evictAll();
    }

    @Override
    public synchronized void clearKeyUri(String uri) {
        boolean dirty = false;
        int uriLength = uri.length();

        for (Iterator<Map.Entry<String, Bitmap>> i = picassoMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Bitmap> entry = i.next();
            String key = entry.getKey();
            Bitmap value = entry.getValue();
            int newlineIndex = key.indexOf(KEY_SEPARATOR);
            // Matches only keys whose URI part equals uri exactly. For uri "a/b", the key
            // "a/b\n..." matches, but "a/bc\n..." does not, because its separator sits at index 4.
            if (newlineIndex == uriLength && key.substring(0, newlineIndex).equals(uri)) {
                i.remove();
                picassoSize -= sizeOf(value);
                dirty = true;
            }
        }

        if (dirty) {
            // trimToSize re-enters the monitor this synchronized method already holds, which
            // Java's reentrant locks allow.
            trimToSize(maxSize, null, FROM_PICASSO);
        }
    }

    private int sizeOf(BitmapDrawable bm){
        return sizeOf(bm.getBitmap());
    }

    private int sizeOf(Bitmap bm){
        // getByteCount gives the bitmap's pixel memory in bytes, the same unit as maxSize.
        return bm.getByteCount();
    }

    private int totalSize() {
        return imgLoaderSize + picassoSize;
    }

    @Override
    public String toString() {
        return "ImagesCache{"+
                "imgLoader.size="+ imgLoaderMap.keySet().size() +
                ", picasso.size="+ picassoMap.keySet().size() +
                ", imgLoaderSize="+ imgLoaderSize+
                ", picassoSize="+ picassoSize+
                ", totalSize="+totalSize()+
                ", maxSize="+maxSize+"}";
    }
}
