/*
 * Decrypts Base64 text with Triple DES (DESede, ECB, PKCS5 padding) into a UTF-8 string, using one
 * of two keys whose material comes from JNIHelper at class load. If that static setup fails,
 * desDecrypt can only return an empty string.
 */
package unnamed;

import com.lg.jni.JNIHelper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesCrypto {

	/**
	 * Cipher对象
	 */
	private static Cipher cipher = null;

	/**
	 * 密钥对象
	 */
	private static SecretKey keyOne = null;
	private static SecretKey keyTwo = null;

	private static String keyMaterial = "keyString";

	static {
		try {

			keyMaterial = JNIHelper.k("");
			keyOne = new SecretKeySpec(keyMaterial.getBytes(), "DESede");
			keyMaterial = JNIHelper.kd("");
			keyTwo = new SecretKeySpec(keyMaterial.getBytes(), "DESede");

			// A single Cipher is shared by all calls, which is why desDecrypt is synchronized and
			// re-initialises it on every call.
			cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解密
	 *
	 * @param message
	 *            输入密文
	 * @param type
	 *            0 使用第一个密钥，1 使用第二个密钥
	 * @return 明文，失败时为空串
	 */
	public static synchronized String desDecrypt(String message, int type) throws Exception {
		String result = "";
		try {
			SecretKey key = null;
			byte[] messageBytes = Base64Codec.decode(message);
			switch (type) {
				case 0:
					key = keyOne;
					break;
				case 1:
					key = keyTwo;
					break;
			}
			// Any failure from here on, such as unreadable Base64 or a type other than 0 or 1, is
			// caught below and leaves result as "".
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] resultBytes = cipher.doFinal(messageBytes);
			result = new String(resultBytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
