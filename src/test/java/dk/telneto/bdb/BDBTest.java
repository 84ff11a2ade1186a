/*
 * Checks the BDB back end through the NativeIsam interface, each test against a fresh, empty BTREE
 * file in a temporary folder. Setup creates test.db and opens it for writing, and teardown closes
 * it. The tests cover keyed create, read, update and delete, find and findnext order, reopening,
 * refused arguments and FINEST logging. Record text is rebuilt from the shared 64-byte buffer
 * using each returned length.
 */
package dk.telneto.bdb;

import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseType;

import dk.telneto.isam.IsamException;
import dk.telneto.isam.local.NativeIsam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class BDBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file;
    /**
     * JUnit builds a new instance for each test, so each test gets its own BDB object, which some
     * tests close and reopen.
     */
    private NativeIsam isam = new BDB();
    private byte[] record = new byte[64];

    @Before
    public void makeDatabase() throws Exception {
        file = new File(tmp.getRoot(), "test.db").getPath();
        DatabaseConfig c = new DatabaseConfig();
        c.setAllowCreate(true);
        c.setType(DatabaseType.BTREE);
        // The file must exist before open, which refuses a missing file.
        new Database(file, null, c).close();
        isam.open(file, false);
    }

    @After
    public void closeDatabase() throws Exception {
        isam.close();
    }

    /**
     * Callers pass only non-negative results here; a -1 would make the String constructor throw.
     */
    private String text(int n) {
        return new String(record, 0, n);
    }

    @Test
    public void openRefusesMissingFileAndWritesWhenReadOnly() throws Exception {
        assertThrows(IsamException.class, () -> new BDB().open(new File(tmp.getRoot(), "missing.db").getPath(), false));
        // The writable handle is closed before reopening read-only, and @After then closes the
        // read-only one.
        isam.close();
        isam.open(file, true);
        assertThrows(IsamException.class, () -> isam.create("x".getBytes(), 0, "k"));
    }

    @Test
    public void createThenReadWithEachKeyType() throws Exception {
        // create returns the record's length, so "one" gives 3.
        assertEquals(3, isam.create("one".getBytes(), 0, "a"));
        assertEquals(3, isam.create("two".getBytes(), 0, new byte[] {9, 8}));
        assertEquals(5, isam.create("three".getBytes(), 0, 0x01020304));
        assertEquals("one", text(isam.read(0, "a", record)));
        assertEquals("two", text(isam.read(0, new byte[] {9, 8}, record)));
        assertEquals("three", text(isam.read(0, 0x01020304, record)));
        // The int key 0x01020304 reads back through the bytes 4,3,2,1, so int keys match their
        // byte arrays in least-significant-first order.
        assertEquals("three", text(isam.read(0, new byte[] {4, 3, 2, 1}, record)));
        assertEquals(-1, isam.read(0, "b", record));
    }

    @Test
    public void updateReplacesAndInsertsUnderAbsentKey() throws Exception {
        isam.create("old".getBytes(), 0, "a");
        assertEquals(3, isam.update("new".getBytes(), 0, "a"));
        assertEquals("new", text(isam.read(0, "a", record)));
        // update under the absent key "b" inserts a record and returns 5, the length of "fresh".
        assertEquals(5, isam.update("fresh".getBytes(), 0, "b"));
        assertEquals("fresh", text(isam.read(0, "b", record)));
    }

    @Test
    public void deleteGivesOneThenMinusOne() throws Exception {
        isam.create("one".getBytes(), 0, "a");
        // delete gives 1 when a record is removed and -1 once the key is gone.
        assertEquals(1, isam.delete(0, "a"));
        assertEquals(-1, isam.delete(0, "a"));
        assertEquals(-1, isam.read(0, "a", record));
    }

    @Test
    public void findFromBetweenKeysThenFindnextInKeyOrder() throws Exception {
        isam.create("D".getBytes(), 0, "d");
        isam.create("B".getBytes(), 0, "b");
        isam.create("F".getBytes(), 0, "f");
        // With keys b, d and f, findop 1 from "c" lands on the next key, d; findnext gives f, then
        // -1 past the end. The empty key precedes every key, so it finds B, and "g" lies past f,
        // so it finds nothing.
        assertEquals("D", text(isam.find(0, "c", 1, record)));
        assertEquals("F", text(isam.findnext(record)));
        assertEquals(-1, isam.findnext(record));
        assertEquals("B", text(isam.find(0, "", 1, record)));
        assertEquals(-1, isam.find(0, "g", 1, record));
    }

    @Test
    public void closeThenOpenKeepsRecords() throws Exception {
        isam.create("one".getBytes(), 0, "a");
        // This leaves a find position open before close, then checks that reopening works and that
        // the record persisted.
        isam.find(0, "a", 1, record);
        isam.close();
        isam.open(file, false);
        assertEquals("one", text(isam.read(0, "a", record)));
        assertEquals("one", text(isam.find(0, "", 1, record)));
    }

    @Test
    public void refusals() throws Exception {
        // Refused here are key number 1, findop 2, keyless create and update (matching
        // supportModWithoutKey being false), and Long and Double keys.
        assertThrows(IsamException.class, () -> isam.read(1, "a", record));
        assertThrows(IsamException.class, () -> isam.find(0, "a", 2, record));
        assertFalse(isam.supportModWithoutKey());
        assertThrows(IsamException.class, () -> isam.create("x".getBytes()));
        assertThrows(IsamException.class, () -> isam.update("x".getBytes()));
        assertThrows(IsamException.class, () -> isam.create("x".getBytes(), 0, 1L));
        assertThrows(IsamException.class, () -> isam.read(0, 1.5, record));
    }

    @Test
    public void logsAtFinest() throws Exception {
        final List<String> lines = new ArrayList<>();
        Handler h = new StreamHandler() {
            public void publish(LogRecord r) {
                lines.add(r.getLevel() + " " + r.getMessage());
            }
        };
        Logger log = Logger.getLogger(BDB.class.getName());
        // The level is restored to null in finally so the logger inherits its parent's level again
        // and later tests are unaffected.
        log.setLevel(Level.FINEST);
        log.addHandler(h);
        try {
            assertEquals(-1, isam.read(0, "a", record));
            assertEquals(-1, isam.find(0, "a", 1, record));
            isam.create("AB".getBytes(), 0, "a");
            isam.read(0, "a", record);
        } finally {
            log.removeHandler(h);
            log.setLevel(null);
        }
        assertTrue(lines.toString(), lines.contains("FINE Reading key 0 a from file " + file));
        // "AB" is the bytes 41 and 42 in hex, logged at FINEST after the successful read.
        assertTrue(lines.toString(), lines.contains("FINEST Bytes: 41 42"));
    }
}
