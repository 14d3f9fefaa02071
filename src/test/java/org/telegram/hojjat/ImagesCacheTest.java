/*
 * Checks ImagesCache, one cache shared by two users: Picasso's side (set/get, keys "uri\n…") and
 * the image loader's side (put/getBitmapDrawable, keys "name@filter", with a filter index). The
 * tests cover a single byte budget for both sides, clearing by whole uri, locking against a thread
 * that holds the cache, full eviction, and that Picasso's memory cache and the loader's cache
 * count the same bytes after application start.
 */
package org.telegram.hojjat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.StatsSnapshot;

@RunWith(RobolectricTestRunner.class)
public class ImagesCacheTest {

    private static Bitmap bitmap() {
        // With two of these (800 bytes) a 1000-byte budget is almost full, and a third (1200)
        // overflows it.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); // 400 bytes
    }

    @Test
    public void bothMapsShareOneBudgetAndTheOtherSideIsTrimmedFirst() {
        // The budget fits two 400-byte bitmaps but not three.
        ImagesCache cache = new ImagesCache(1000);
        cache.set("p1\nk", bitmap());
        cache.set("p2\nk", bitmap());
        // The two Picasso-side bitmaps are counted: 2 × 400 = 800.
        assertEquals(800, cache.size());
        cache.put("url@50_50", new BitmapDrawable(bitmap()));
        // 1200 > 1000: the Picasso side gives up its least recently used bitmap.
        assertEquals(800, cache.size());
        // p1 was set first and never read, so it is the least recently used and the one dropped.
        assertNull(cache.get("p1\nk"));
        assertNotNull(cache.get("p2\nk"));
        assertNotNull(cache.getBitmapDrawable("url@50_50"));
        // The loader key "url@50_50" is indexed under the name "url" with the filter "50_50".
        assertEquals(Arrays.asList("50_50"), cache.getFilterKeys("url"));
    }

    @Test
    public void clearKeyUriMatchesTheWholeUriOnly() {
        ImagesCache cache = new ImagesCache(10000);
        cache.set("a/b\n1", bitmap());
        cache.set("a/bc\n1", bitmap());
        // "a/b" is matched against the whole uri before the newline, not as a string prefix, so
        // "a/bc" stays.
        cache.clearKeyUri("a/b");
        assertNull(cache.get("a/b\n1"));
        assertNotNull(cache.get("a/bc\n1"));
        // One 400-byte bitmap remains.
        assertEquals(400, cache.size());
    }

    @Test
    public void clearKeyUriWaitsWhileAnotherThreadHoldsTheCache() throws Exception {
        final ImagesCache cache = new ImagesCache(10000);
        cache.set("a\n1", bitmap());
        Thread clearing = new Thread(() -> cache.clearKeyUri("a"));
        // While this thread holds the cache's monitor, clearKeyUri on the other thread stays
        // blocked, so join(300) returns with the entry still there. get works here because Java
        // monitors are reentrant.
        synchronized (cache) { // as Picasso's set or get does on its own thread
            clearing.start();
            clearing.join(300);
            assertNotNull(cache.get("a\n1"));
            assertEquals(400, cache.size());
        }
        // Once the monitor is released the clearing thread finishes, and this join waits for it
        // without a limit.
        clearing.join();
        assertNull(cache.get("a\n1"));
        assertEquals(0, cache.size());
    }

    @Test
    public void evictAllEmptiesBothSidesAndTheFilterIndex() {
        ImagesCache cache = new ImagesCache(10000);
        cache.set("p\n1", bitmap());
        cache.put("url@1", new BitmapDrawable(bitmap()));
        cache.evictAll();
        assertEquals(0, cache.size());
        // With the index emptied, getFilterKeys gives null rather than an empty list.
        assertNull(cache.getFilterKeys("url"));
    }

    @Test
    public void picassoAndTheImageLoaderShareOneCacheFromTheStart() throws Exception {
        // This is the singleton loader's cache, which the application's start also handed to
        // Picasso.
        ImagesCache cache = ImageLoader.getInstance().getMemCache();
        TLRPC.FileLocation avatar = new TLRPC.FileLocation();
        avatar.volume_id = 914;
        avatar.local_id = 1;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        // Stores PNG bytes under the avatar's location in the connection manager's cloud, where
        // the receiver's load can find them.
        ConnectionsManager.getInstance().cloud().putFile(avatar, png.toByteArray());
        // Recorded first because entries from the application's start may already be in the cache.
        int before = cache.size();

        ImageReceiver receiver = new ImageReceiver();
        receiver.setImage(avatar, "50_50", null, null, false);
        // Polls up to 200 × 20 ms (about 4 s), idling the main looper where the loaded bitmap is
        // delivered.
        for (int i = 0; i < 200 && receiver.getBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String name = FileLoader.getAttachFileName(avatar);
        // The very Bitmap the receiver shows is the one stored under the loader key name@50_50.
        assertSame(receiver.getBitmap(), cache.getBitmapDrawable(name + "@50_50").getBitmap());
        assertEquals(Arrays.asList("50_50"), cache.getFilterKeys(name));
        // Picasso's memory cache, as the application's start made it, counts the same bytes.
        StatsSnapshot picasso = Picasso.with(RuntimeEnvironment.getApplication()).getSnapshot();
        // If Picasso used another cache, its max size and size would not follow this one. Here
        // they are equal, and the size grew by exactly this bitmap's 400 bytes.
        assertEquals(cache.maxSize(), picasso.maxSize);
        assertEquals(cache.size(), picasso.size);
        assertEquals(before + receiver.getBitmap().getByteCount(), picasso.size);
    }
}
