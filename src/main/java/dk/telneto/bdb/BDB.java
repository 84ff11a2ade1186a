/*
 * Adapts a Berkeley DB Database to the NativeIsam interface, turning byte[], String or Integer
 * keys into DatabaseEntry values through prep and i2b. open must run first, since every other
 * method uses the db field it sets. read, create, update and delete act on one key through the
 * Database itself, while find opens a Cursor kept in the it field so that later findnext calls
 * walk on from that position. close releases that cursor before the database.
 */
package dk.telneto.bdb;

import com.sleepycat.db.Cursor;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.OperationStatus;

import dk.telneto.isam.IsamException;
import dk.telneto.isam.LogHelper;
import dk.telneto.isam.local.NativeIsam;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BDB implements NativeIsam {
    private static Logger log = Logger.getLogger(BDB.class.getName());

    private Database db;
    private Cursor it;

    /**
     * Packs an int into four bytes, least significant first: 258 gives {2, 1, 0, 0}, because each
     * pass keeps the low byte and then shifts right by 8.
     */
    private static byte[] i2b(int i) {
        byte[] bytes = new byte[4];
        for (int j = 0; j < 4; j++) {
            bytes[j] = (byte)i;
            i >>= 8;
        }
        return bytes;
    }

    /**
     * Builds the key entry by runtime type: byte arrays are wrapped as they are, Strings use
     * getBytes with the platform default charset, and Integers go through i2b. Any other type
     * raises IsamException naming its class.
     */
    private static DatabaseEntry prep(Object key) throws IsamException {
        if (key instanceof byte[]) {
            return new DatabaseEntry((byte[])key);
        } else if (key instanceof String) {
            return new DatabaseEntry(((String)key).getBytes());
        } else if (key instanceof Integer) {
            return new DatabaseEntry(i2b((Integer)key));
        } else {
            throw new IsamException(key.getClass().getName() + " is not a supported key");
        }
    }

    public void open(String fileName, boolean readOnly) throws IsamException {
        log.fine("File open " + fileName);
        DatabaseConfig c = new DatabaseConfig();
        c.setReadOnly(readOnly);
        try {
            db = new Database(fileName, null, c);
            log.fine("Success");
        } catch (FileNotFoundException e) {
            log.fine("Error");
            throw new IsamException(e);
        } catch (DatabaseException e) {
            log.fine("Error");
            throw new IsamException(e);
        }
    }

    /**
     * Copies the stored value into record and returns its length, or -1 when the get does not
     * succeed. record must hold at least that many bytes, or the System.arraycopy call throws.
     */
    public int read(int keyNo, Object key, byte[] record) throws IsamException {
        // Only the primary key is served here, so any other index number is refused before any
        // database access.
        if (keyNo != 0) {
            throw new IsamException("Index <> 0 is not supported");
        }
        DatabaseEntry k = prep(key);
        DatabaseEntry d = new DatabaseEntry();
        try {
            log.fine("Reading key " + keyNo + " " + key + " from file " + db.getDatabaseFile());
            OperationStatus status = db.get(null, k, d, null);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Status: " + status);
                log.finest("Bytes:" + LogHelper.byteArrayToString(d.getData(), 16));
            }
            if (status == OperationStatus.SUCCESS) {
                System.arraycopy(d.getData(), 0, record, 0, d.getSize());
                return d.getSize();
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            throw new IsamException(e);
        }
    }

    /**
     * Without a key there is nothing to put, so this form always fails, which matches
     * supportModWithoutKey returning false.
     */
    public int create(byte[] record) throws IsamException {
        throw new IsamException("Not possible to create without key");
    }

    /**
     * Both this and the keyed update call db.put with the same arguments, so they act alike on the
     * database, and keyNo is only logged, never used to choose an index.
     */
    public int create(byte[] record, int keyNo, Object key) throws IsamException {
        try {
            log.fine("Creating in file " + db.getDatabaseFile());
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Bytes:" + LogHelper.byteArrayToString(record));
            }
            OperationStatus status = db.put(null, prep(key), new DatabaseEntry(record));
            if (status == OperationStatus.SUCCESS) {
                return record.length;
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            throw new IsamException(e);
        } catch (IsamException e) {
            throw new IsamException(e);
        }
    }

    public int update(byte[] record) throws IsamException {
        throw new IsamException("Not possible to update without key");
    }

    public int update(byte[] record, int keyNo, Object key) throws IsamException {
        try {
            log.fine("Updating in file " + db.getDatabaseFile());
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Bytes:" + LogHelper.byteArrayToString(record));
            }
            OperationStatus status = db.put(null, prep(key), new DatabaseEntry(record));
            if (status == OperationStatus.SUCCESS) {
                return record.length;
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            throw new IsamException(e);
        } catch (IsamException e) {
            throw new IsamException(e);
        }
    }

    /**
     * Returns 1 when the key was deleted and -1 for any other status; keyNo is only logged.
     */
    public int delete(int keyNo, Object key) throws IsamException {
        try {
            log.fine("Deleting key " + keyNo + " " + key + " from file " + db.getDatabaseFile());
            OperationStatus status = db.delete(null, prep(key));
            if (status == OperationStatus.SUCCESS) {
                return 1;
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            throw new IsamException(e);
        } catch (IsamException e) {
            throw new IsamException(e);
        }
    }

    /**
     * Only findop 1 is accepted. getSearchKeyRange places the cursor on the smallest key equal to
     * or greater than the given one and copies that value into record, so a missing key can still
     * yield the next record in key order.
     */
    public int find(int keyNo, Object key, int findop, byte[] record) throws IsamException {
        if (findop != 1) {
            throw new IsamException(findop + " comparison not supported");
        }
        DatabaseEntry k = prep(key);
        DatabaseEntry d = new DatabaseEntry();
        try {
            log.fine("Finding key " + keyNo + " " + key + " in file " + db.getDatabaseFile());
            // release the cursor from a previous find before opening a new one
            if (it != null) {
                it.close();
                it = null;
            }
            // The cursor stays open in it after this method returns, because findnext reads from
            // the position left here.
            it = db.openCursor(null, null);
            OperationStatus status = it.getSearchKeyRange(k, d, null);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Status: " + status);
                log.finest("Bytes:" + LogHelper.byteArrayToString(d.getData(), 16));
            }
            if (status == OperationStatus.SUCCESS) {
                System.arraycopy(d.getData(), 0, record, 0, d.getSize());
                return d.getSize();
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            throw new IsamException(e);
        }
    }

    /**
     * Moves the cursor from the last find one record forward. find must have been called first,
     * since it is only set there. Returns the record length, or -1 once getNext reports anything
     * but SUCCESS, such as past the last key.
     */
    public int findnext(byte[] record) throws IsamException {
        DatabaseEntry k = new DatabaseEntry();
        DatabaseEntry d = new DatabaseEntry();
        try {
            log.fine("Find next in file " + db.getDatabaseFile());
            OperationStatus status = it.getNext(k, d, null);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Status: " + status);
                log.finest("Bytes:" + LogHelper.byteArrayToString(d.getData(), 16));
            }
            if (status == OperationStatus.SUCCESS) {
                System.arraycopy(d.getData(), 0, record, 0, d.getSize());
                return d.getSize();
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            throw new IsamException(e);
        }
    }

    public void close() throws IsamException {
        try {
            log.fine("Close file " + db.getDatabaseFile());
            // The cursor is closed before the database that owns it, as Berkeley DB requires.
            if (it != null) {
                it.close();
            }
            db.close();
        } catch (DatabaseException e) {
            throw new IsamException(e);
        }
    }

    /**
     * Scans only move forward through getNext, so backward reading is reported as unavailable.
     */
    public boolean supportReverse() {
        return false;
    }

    public boolean supportModWithoutKey() {
        return false;
    }

    /**
     * Reports true, though find itself refuses any findop other than 1.
     */
    public boolean supportFindMixedOther() {
        return true;
    }
}
