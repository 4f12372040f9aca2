/*
 * Converts between bytes and standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding)
 * using two lookup tables built once in the static initializer. encode walks the input three bytes
 * at a time, writing four characters per group and padding a final one- or two-byte remainder.
 * decode first squeezes out spaces, tabs, CR and LF, then reverses the mapping. Malformed input
 * makes decode return null rather than throw, and null input gives null in both directions.
 */
package unnamed;

public final class Base64Codec {

	/**
	 * Maps an ASCII code to its 6-bit value, or to -1 for characters outside the alphabet; callers
	 * must check that the code is below 128 before indexing, as isBase64Char does.
	 */
	private static final byte[] decodeTable	= new byte[128];

	/**
	 * Inverse of decodeTable, from a 6-bit value to its character; for example 0 gives 'A', 26
	 * gives 'a' and 52 gives '0'.
	 */
	private static final char[] encodeTable	= new char[64];

	static {
		int i, j;
		// fill decodeTable with -1
		for (i = 0; i < 128; i++)
			decodeTable[i] = -1;
		// calculate specific values
		for (i = 'Z'; i >= 'A'; i--)
			decodeTable[i] = (byte) (i - 'A');
		for (i = 'z'; i >= 'a'; i--)
			decodeTable[i] = (byte) (i - 'a' + 26);
		for (i = '9'; i >= '0'; i--)
			decodeTable[i] = (byte) (i - '0' + 52);
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		// fill encodeTable
		for (i = 0; i <= 25; i++)
			encodeTable[i] = (char) ('A' + i);
		for (i = 26, j = 0; i <= 51; i++, j++)
			encodeTable[i] = (char) ('a' + j);
		for (i = 52, j = 0; i <= 61; i++, j++)
			encodeTable[i] = (char) ('0' + j);
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	private static boolean isWhitespace(char octet) {
		return (octet == 0x20||octet == 0xd||octet == 0xa||octet == 0x9);
	}

	private static boolean isPadding(char octet) {
		return (octet == 0x3d);
	}

	private static boolean isBase64Char(char octet) {
		// The range test comes first so a char of 128 or more never indexes past the 128-entry
		// table. '=' maps to -1, so padding never counts as a data character here.
		return ((octet < 128) && (decodeTable[octet] != -1));
	}

	/*
	 * encode
	 */
	public static String encode(byte[] binaryData) {
		if (binaryData == null) {
			return null;
		}

		// Works in bits: the remainder modulo 24 is 0, 8 or 16 and selects the tail case. For
		// example, 4 bytes are 32 bits, which is one full triplet plus an 8-bit tail, so 2
		// quartets and 8 output characters ending in "==".
		int lengthDataBits = binaryData.length * 8;
		if (lengthDataBits == 0) {
			return "";
		}

		int fewerThan24bits = lengthDataBits % 24;
		int numberTriplets = lengthDataBits / 24;
		int numberQuartet = fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets;
		char encodedData[] = new char[numberQuartet * 4];
		byte k = 0, l = 0, b1 = 0, b2 = 0, b3 = 0;

		int encodedIndex = 0;
		int dataIndex = 0;

		for (int i = 0; i < numberTriplets; i++) {
			b1 = binaryData[dataIndex++];
			b2 = binaryData[dataIndex++];
			b3 = binaryData[dataIndex++];

			l = (byte) (b2 & 0xf);
			k = (byte) (b1 & 0x3);

			// Java shifts a negative byte arithmetically, so the XOR clears the copied sign bits
			// and leaves a value in 0–63. For example, b1 = -1 gives -1 >> 2 = -1, and XOR 0xc0
			// followed by the byte cast leaves 63.
			byte val1 = (b1 & 0x80) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = (b2 & 0x80) == 0 ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);
			byte val3 = (b3 & 0x80) == 0 ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ 0xfc);

			// For "Man" (77, 97, 110) the four indexes are 19 'T', 16|6 = 22 'W', 4|1 = 5 'F' and
			// 110 & 0x3f = 46 'u', giving "TWFu".
			encodedData[encodedIndex++] = encodeTable[val1];
			encodedData[encodedIndex++] = encodeTable[val2 | (k << 4)];
			encodedData[encodedIndex++] = encodeTable[(l << 2) | val3];
			encodedData[encodedIndex++] = encodeTable[b3 & 0x3f];
		}

		// form integral number of 6-bit groups
		if (fewerThan24bits == 8) {
			b1 = binaryData[dataIndex];
			k = (byte) (b1 & 0x3);
			byte val1 = (b1 & 0x80) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			encodedData[encodedIndex++] = encodeTable[val1];
			encodedData[encodedIndex++] = encodeTable[k << 4];
			encodedData[encodedIndex++] = '=';
			encodedData[encodedIndex++] = '=';
		} else if (fewerThan24bits == 16) {
			b1 = binaryData[dataIndex];
			b2 = binaryData[dataIndex + 1];
			l = (byte) (b2 & 0xf);
			k = (byte) (b1 & 0x3);

			byte val1 = (b1 & 0x80) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = (b2 & 0x80) == 0 ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);

			encodedData[encodedIndex++] = encodeTable[val1];
			encodedData[encodedIndex++] = encodeTable[val2 | (k << 4)];
			encodedData[encodedIndex++] = encodeTable[l << 2];
			encodedData[encodedIndex++] = '=';
		}

		return new String(encodedData);
	}

	/*
	 * decode
	 */
	public static byte[] decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		char base64Data[] = encoded.toCharArray();
		// remove white spaces
		int len = discardWhitespace(base64Data);

		if (len % 4 != 0) {
			return null;// should be divisible by four
		}

		int numberQuadruple = (len / 4);

		// Empty or whitespace-only input decodes to an empty array, not null.
		if (numberQuadruple == 0) {
			return new byte[0];
		}

		int i = 0, encodedIndex = 0, dataIndex = 0;
		byte decodedData[] = new byte[numberQuadruple * 3];
		char d1, d2, d3, d4;
		byte b1, b2, b3, b4;

		// Every quartet but the last is decoded here. A '=' in any of them fails isBase64Char and
		// returns null, so padding is accepted only at the end.
		for (; i < numberQuadruple - 1; i++) {
			if (!isBase64Char((d1 = base64Data[dataIndex++])) || !isBase64Char((d2 = base64Data[dataIndex++]))
					|| !isBase64Char((d3 = base64Data[dataIndex++]))
					|| !isBase64Char((d4 = base64Data[dataIndex++]))) {
				return null;// if found "no data" just return null
			}

			b1 = decodeTable[d1];
			b2 = decodeTable[d2];
			b3 = decodeTable[d3];
			b4 = decodeTable[d4];

			// Packs four 6-bit values into three bytes; for example "TWFu" gives 19, 22, 5, 46 and
			// then 77, 97, 110.
			decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
			decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
			decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
		}

		if (!isBase64Char(d1 = base64Data[dataIndex++]) || !isBase64Char(d2 = base64Data[dataIndex++])) {
			return null;// if found "no data" just return null
		}

		b1 = decodeTable[d1];
		b2 = decodeTable[d2];

		d3 = base64Data[dataIndex++];
		d4 = base64Data[dataIndex++];
		if (!isBase64Char(d3) || !isBase64Char(d4)) {// Check if they are PAD characters
			if (isPadding(d3) && isPadding(d4)) {// Two PAD e.g. 3c[Pad][Pad]
				if ((b2 & 0xf) != 0)// last 4 bits should be zero
					return null;
				// After the loop i is numberQuadruple - 1 and encodedIndex is i * 3, so the copy
				// keeps the full groups and the last byte lands right after them; for example
				// "TQ==" yields the single byte 77.
				byte[] tmp = new byte[i * 3 + 1];
				System.arraycopy(decodedData, 0, tmp, 0, i * 3);
				tmp[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);
				return tmp;
			} else if (!isPadding(d3) && isPadding(d4)) {// One PAD e.g. 3c[Pad]
				b3 = decodeTable[d3];
				if ((b3 & 0x3) != 0)// last 2 bits should be zero
					return null;
				// For example "TWE=" decodes to the two bytes 77 and 97.
				byte[] tmp = new byte[i * 3 + 2];
				System.arraycopy(decodedData, 0, tmp, 0, i * 3);
				tmp[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
				tmp[encodedIndex] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
				return tmp;
			} else {// an error like "3c[Pad]r", "3cdX", "3cXd", "3cXX" where X is non data
				return null;
			}
		} else {// No PAD e.g 3cQl
			b3 = decodeTable[d3];
			b4 = decodeTable[d4];
			decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
			decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
			decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
		}
		return decodedData;
	}

	/**
	 * remove WhiteSpace from MIME containing encoded Base64 data.
	 * 
	 * @param data
	 *            the char array of base64 data (with WS), compacted in place
	 * @return the number of chars left at the start of data (without WS)
	 */
	private static int discardWhitespace(char[] data) {
		int i = 0, newSize = 0, len = 0;
		if (data == null)
			return 0;
		len = data.length;
		// Moves each non-whitespace char down to the next free slot, keeping order; only the first
		// newSize entries are meaningful afterwards.
		for (i = 0, newSize = 0; i < len; i++) {
			if (!isWhitespace(data[i]))
				data[newSize++] = data[i];
		}
		return newSize;
	}

}
