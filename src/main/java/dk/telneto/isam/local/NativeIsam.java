/*
 * Declares what a record back end offers: opening and closing a file, keyed read, create, update
 * and delete, a positioned find that findnext continues, and three capability queries. Every
 * operation except the capability queries can throw IsamException.
 */
package dk.telneto.isam.local;

import dk.telneto.isam.IsamException;

/**
 * The interface through which the ISAM framework uses a back end that keeps an ISAM file's records.
 */
public interface NativeIsam {
    void open(String fileName, boolean readOnly) throws IsamException;

    int read(int keyNo, Object key, byte[] record) throws IsamException;

    int create(byte[] record) throws IsamException;

    int create(byte[] record, int keyNo, Object key) throws IsamException;

    int update(byte[] record) throws IsamException;

    int update(byte[] record, int keyNo, Object key) throws IsamException;

    int delete(int keyNo, Object key) throws IsamException;

    int find(int keyNo, Object key, int findop, byte[] record) throws IsamException;

    /**
     * Takes no key, so it relies on the position left by an earlier find.
     */
    int findnext(byte[] record) throws IsamException;

    void close() throws IsamException;

    boolean supportReverse();

    boolean supportModWithoutKey();

    boolean supportFindMixedOther();
}
