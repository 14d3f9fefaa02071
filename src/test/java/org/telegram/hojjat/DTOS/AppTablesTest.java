/*
 * Writes one flirt row and one user row through their persist methods, then reads each back with a
 * raw SQL query and the DTOs' fromCursor readers to check that the fields survive. The queries run
 * only after drainStorageQueue, so they see any writes persist posted to the storage queue before
 * that point.
 */
package org.telegram.hojjat.DTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.SQLite.SQLiteCursor;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesStorage;

/** The app's own tables (schema.sql) written and read back through MessagesStorage's database. */
@RunWith(RobolectricTestRunner.class)
public class AppTablesTest {

    @Before
    public void setUp() {
        // Set before any storage singleton is touched, so code that reads
        // ApplicationLoader.applicationContext gets this test's Robolectric application.
        ApplicationLoader.applicationContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Posts a marker behind the work the storage queue already holds and waits up to five seconds
     * for it to run. The assert fails the test if the queue never reaches the marker.
     */
    private static void drainStorageQueue() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MessagesStorage.getInstance().getStorageQueue().postRunnable(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void flirtAndUserRowsRoundTrip() throws Exception {
        FlirtDataDTO flirt = new FlirtDataDTO();
        flirt.setFlirtId(7L);
        flirt.setFlirteeId(8L);
        flirt.setFlirterId(9L);
        // The status is picked by position, so the later check only needs the same ordering on the
        // write and on the read.
        flirt.setStatus(FlirtStatus.values()[1]);
        flirt.time = 12345L;
        flirt.isOut = true;
        flirt.persist();
        UserDTO user = new UserDTO();
        user.setId(8L);
        user.setUsername("bob");
        user.setLongitude(51.25);
        user.persist();
        drainStorageQueue();

        // The query has no WHERE, so only the first row is read, and the test expects that row to
        // be this flirt.
        SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized("SELECT * FROM radar_flirts");
        assertTrue(cursor.next());
        FlirtDataDTO read = FlirtDataDTO.fromCursor(cursor);
        // Disposed before the cursor variable is reused for the user query.
        cursor.dispose();
        assertEquals(7L, (long) read.getFlirtId());
        assertEquals(9L, (long) read.getFlirterId());
        assertEquals(FlirtStatus.values()[1], read.getStatus());
        assertEquals(12345L, (long) read.time);
        assertTrue(read.isOut);

        // Looks the user up by the id given to setId, 8.
        cursor = MessagesStorage.getInstance().getDatabase().queryFinalized("SELECT * FROM teletalk_users WHERE id = ?", 8);
        assertTrue(cursor.next());
        UserDTO readUser = UserDTO.fromCursor(cursor);
        cursor.dispose();
        assertEquals("bob", readUser.getUsername());
        // A delta of 0 asks for exact equality, because the double is stored and read back with no
        // arithmetic on it.
        assertEquals(51.25, readUser.getLongitude(), 0);
    }
}
