/*
 * Creates an empty BTREE Berkeley DB file when the named file is missing, then opens it through
 * the NativeIsam interface. It stores each KEY=VALUE argument as a record under key number 0 and
 * reads each key back. It then browses records from the empty key onward with find and findnext,
 * and deletes the first given key. An IsamException prints its message and exits with status 1.
 */
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseType;

import dk.telneto.bdb.BDB;
import dk.telneto.isam.IsamException;
import dk.telneto.isam.local.NativeIsam;

import java.io.File;

/**
 * Does the ISAM host's part: creates the database file when it is missing, then drives BDB through
 * NativeIsam with the KEY=VALUE pairs given.
 */
public class BdbExample {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: BdbExample FILE [KEY=VALUE ...]");
            return;
        }
        String file = args[0];
        if (!new File(file).exists()) {
            DatabaseConfig c = new DatabaseConfig();
            c.setAllowCreate(true);
            c.setType(DatabaseType.BTREE);
            // The handle is closed at once because only the file is needed; the tests expect BDB's
            // open to refuse a missing file.
            new Database(file, null, c).close();
            System.out.println("created empty database " + file);
        }
        NativeIsam isam = new BDB();
        // read and find copy a record into this buffer and return its length, or a negative value
        // when nothing is found.
        byte[] record = new byte[1024];
        try {
            isam.open(file, false);
            for (int i = 1; i < args.length; i++) {
                // The split limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a"
                // and value "b=c".
                String[] kv = args[i].split("=", 2);
                System.out.println("create " + kv[0] + ": " + isam.create(kv[1].getBytes(), 0, kv[0]));
            }
            for (int i = 1; i < args.length; i++) {
                String key = args[i].split("=", 2)[0];
                int n = isam.read(0, key, record);
                System.out.println("read " + key + ": " + (n < 0 ? "absent" : new String(record, 0, n)));
            }
            // findop 1 from the empty key starts at the lowest key, and findnext advances until it
            // returns a negative value.
            for (int n = isam.find(0, "", 1, record); n >= 0; n = isam.findnext(record)) {
                System.out.println("browse: " + new String(record, 0, n));
            }
            // The tests expect the printed result to be 1 when a record was removed and -1 when
            // the key was absent.
            if (args.length > 1) {
                String key = args[1].split("=", 2)[0];
                System.out.println("delete " + key + ": " + isam.delete(0, key));
            }
            isam.close();
        } catch (IsamException e) {
            System.out.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
