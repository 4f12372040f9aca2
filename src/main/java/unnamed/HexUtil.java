package unnamed;

import java.io.IOException;
import java.io.StringReader;

public class HexUtil {

    /**
     * Output is lowercase; fromHex accepts either case.
     */
    private static final char[] hexChars = new char[]
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Creates an instance of HexUtil
     */
    public HexUtil() {
    }

    /**
     * Convert a series of bytes into hex format. Each byte is converted to two hex digits.
     * Spaces are inserted to make the results more readable. A newline is inserted every 8
     * chunks of four hex digits.
     */
    public static String toHex(byte[] bytes) {
        // Example: bytes {1, 2, 3} become "010203" and then the single row "0102 03 \n".
        return (new HexUtil()).new HexFormatter().format(toHexString(bytes));
    }

    public static String toHexRows(byte[] bytes, int chunksPerRow) {
        return (new HexUtil()).new HexFormatter(chunksPerRow).format(toHexString(bytes));
    }

    public static String toHexRowsPrefixed(byte[] bytes, int chunksPerRow, String rowPrefix) {
        return (new HexUtil()).new HexFormatter(chunksPerRow, rowPrefix).format(toHexString(bytes));
    }

    public static String formatHex(String text, int chunksPerRow, String rowPrefix, String rowSuffix) {
        return (new HexUtil()).new HexFormatter(chunksPerRow, rowPrefix, rowSuffix).format(text);
    }

    /**
     * Emits the low numDigits nibbles, most significant first, using the tail of shifts (2 digits
     * use shifts 4 and 0). Negative values are sign-extended but only the low nibbles are read, so
     * (byte) -1 gives "ff".
     */
    private static String appendHex(long value, int numDigits) {
        StringBuilder sb = new StringBuilder(numDigits);
        for (int digit = 0; digit < numDigits; digit++) {
            int digitValue = (int) ((value >> shifts[(16 - numDigits) + digit]) & 0x0F);
            sb.append(hexChars[digitValue]);
        }

        return sb.toString();
    }

    /**
     * Convert a byte into hex format. The byte is converted to two hex digits.
     */
    public static String toHex(byte value) {
        return appendHex(value, 2);
    }

    /**
     * Convert a short into hex format. The short is converted to four hex digits.
     */
    public static String toHex(short value) {
        return appendHex(value, 4);
    }

    /**
     * Convert an integer into hex format. The integer is converted to eight hex digits.
     */
    public static String toHex(int value) {
        return appendHex(value, 8);
    }

    /**
     * Convert a long into hex format. The long is converted to 16 hex digits.
     */
    public static String toHex(long value) {
        return appendHex(value, 16);
    }

    /**
     * Convert a series of bytes into hex format. Each byte is converted to two hex digits.
     */
    public static String toHexString(byte[] bytes)
    {
        return toHexRange(bytes, 0, bytes.length);
    }

    /**
     * start + numBytes must stay within buf.length, or indexing throws.
     */
    public static String toHexRange(byte[] buf, int start, int numBytes) {
        StringBuilder retVal = new StringBuilder();
        int end = start + numBytes;
        for (int i = start; i < end; i++)
        {
            retVal.append(toHex(buf[i]));
        }
        return retVal.toString();
    }

    /**
     * Returns null if any pair holds a non-hex character. An odd trailing character is ignored, so
     * "abc" gives the single byte 0xab.
     */
    public static byte[] fromHex(String src) {
        byte[] retVal = new byte[src.length() / 2];
        for (int i = 0; i < retVal.length; i++) {
            int c1 = hexCharValue(src.charAt(i * 2));
            int c2 = hexCharValue(src.charAt((i * 2) + 1));
            if ((c1 == -1) || (c2 == -1)) {
                retVal = null;
                break;
            }
            // c1 and c2 are 0..15 here; "ff" gives 255, which the byte cast stores as -1.
            retVal[i] = (byte) ((c1 << 4) + c2);
        }
        return retVal;
    }

    private static int hexCharValue(char cDigit) {
        // 0x30, 0x61 and 0x41 are the codes of '0', 'a' and 'A'.
        return (cDigit >= '0') && (cDigit <= '9') ? cDigit - 0x30
                : (cDigit >= 'a') && (cDigit <= 'f') ? cDigit - 0x61 + 10
                : (cDigit >= 'A') && (cDigit <= 'F') ? cDigit - 0x41 + 10
                : -1;
    }

    /**
     * Bit offsets of the 16 nibbles of a long, most significant first.
     */
    private static final int shifts[] = {60, 56, 52, 48, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 4, 0};

    /**
     * Inner class, so an enclosing HexUtil is needed; that is why the factory methods call new
     * HexUtil().
     */
    class HexFormatter {

        private int lineWidth;
        private String prefix;
        private String suffix;

        public HexFormatter() {
            lineWidth = 8;
            prefix = "";
            suffix = "\n";
        }

        public HexFormatter(int chunksPerRow, String rowPrefix, String rowSuffix) {
            // chunksPerRow must be at least 1: with 0 no chunk is read and format never returns.
            lineWidth = chunksPerRow;
            prefix = rowPrefix;
            suffix = rowSuffix;
        }

        public HexFormatter(int chunksPerRow) {
            this(chunksPerRow, "", "\n");
        }

        public HexFormatter(int chunksPerRow, String rowPrefix) {
            this(chunksPerRow, rowPrefix, "\n");
        }

        /**
         * Format a string of hex digits into rows. Each row contains a maximum of lineWidth chunks.
         * Each row is prefixed with prefix and suffixed with suffix. Each chunk is separated by a space.
         */
        public String format(String string) {
            StringReader src = new StringReader(string);
            StringBuilder dst = new StringBuilder(string.length() * 2);
            // appendLine returns false after the last row, which may be short.
            try {
                while (appendLine(dst, src)) ;
            }
            catch (IOException ioe) {
                // not expected from a StringReader; return what we got
            }
            return dst.toString();
        }

        // Appends up to lineWidth 4-hex-digit chunks.
        // Returns false once the end of the src stream is reached.
        private boolean appendLine(StringBuilder dst, StringReader src) throws IOException {
            StringBuilder line = new StringBuilder();
            boolean result = true;
            for (int lineIdx = 0; lineIdx < lineWidth; lineIdx++) {
                result = appendChunk(line, src);
                if (result == false) {
                    break;
                }
            }

            // Empty rows are skipped, so input that exactly fills its rows gets no extra
            // prefix/suffix row.
            if (line.length() > 0) {
                dst.append(prefix);
                dst.append(line);
                dst.append(suffix);
            }

            return result;
        }

        // Append a single chunk of up to four hex digits followed by a space.
        // Returns true if a full chunk was read.
        private boolean appendChunk(StringBuilder dst, StringReader src) throws IOException {
            boolean retVal = false;

            char[] chunk = new char[4];
            // StringReader fills all 4 chars unless fewer remain, so only the final chunk can be
            // short.
            int bytesRead = src.read(chunk);
            if (bytesRead != -1) {
                dst.append(chunk, 0, bytesRead);
                dst.append(" ");
                if (bytesRead == 4) {
                    retVal = true;
                }
            }

            return retVal;
        }

    }

}
