/*
 * Computes MD5 digests as lowercase hex, 32 characters for the 16-byte digest, for UTF-8 strings,
 * byte arrays or whole files, with hex conversion done by HexUtil.toHexString.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Util {

    //对输入的字符串进行md5加密，编码为utf-8
    public static String getStringMD5(String input) {
        String ret = null;
        // Null or whitespace-only input returns null. Otherwise the untrimmed string is hashed,
        // since only the check trims.
        if (input != null && input.trim().length() >= 1) {
            try {
                ret = md5Hex(input.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return ret;
    }

    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(bytes);
            return HexUtil.toHexString(digest);
        } catch (Exception e) {
            // Any failure, including no MD5 provider, is rethrown unchecked.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    //计算文件MD5
    public static String fileMd5(String filePath) {
        String md5Value = null;
        BufferedInputStream bfi = null;
        // The file is hashed in 4096-byte blocks, so it is never held in memory whole. read
        // returns -1 at end of file, which ends the loop.
        byte buffer[] = new byte[4096];
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            bfi = new BufferedInputStream(new FileInputStream(filePath));
            int len;
            while ((len = bfi.read(buffer)) > 0) {
                md5.update(buffer, 0, len);
            }
            bfi.close();
            byte[] digest = md5.digest();
            md5Value = HexUtil.toHexString(digest);
        } catch (Exception e) {
            // Errors are printed and swallowed, so a missing or unreadable file yields null.
            e.printStackTrace();
        } finally {
            // The close here also covers the path where an exception skipped the first close.
            if (bfi != null) {
                try {
                    bfi.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return md5Value;
    }

}
