package dk.telneto.isam;

/**
 * Formats record bytes for log output.
 */
public class LogHelper {
    public static String byteArrayToString(byte[] b) {
        // With no limit, every byte is shown.
        return byteArrayToString(b, Integer.MAX_VALUE);
    }

    /**
     * Shows at most max bytes in hex, followed by "..." when the array is longer.
     */
    public static String byteArrayToString(byte[] b, int max) {
        if (b == null) {
            return " null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < max; i++) {
            // Masking with 0xFF keeps negative bytes to two digits, e.g. -1 gives " FF".
            sb.append(String.format(" %02X", b[i] & 0xFF));
        }
        if (b.length > max) {
            sb.append(" ...");
        }
        return sb.toString();
    }
}
