package com.ralnerio.callrecord.common.crypto.seed;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED (128-bit block cipher, KISA) in CBC mode with PKCS#5 padding. The text is taken as UTF-8
 * and the cipher text is written as one Base64 line.
 *
 * The key is the key string's UTF-8 bytes, cut or zero-filled to 16 bytes, and is carried as 4
 * big-endian ints. The IV is fixed and derived from the key (the SEED encryption of the key
 * itself), so the same text under the same key always gives the same line.
 */
public class SEEDUtil {
	private static final int BLOCK_SIZE = 16;

	public static int[] getSeedRoundKey(String key) throws UnsupportedEncodingException {
		byte[] keyBytes = new byte[BLOCK_SIZE];
		byte[] src = key.getBytes("UTF-8");
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, BLOCK_SIZE));

		int[] roundKey = new int[BLOCK_SIZE / 4];
		for (int i = 0; i < roundKey.length; i++) {
			roundKey[i] = ((keyBytes[i * 4] & 0xFF) << 24)
					| ((keyBytes[i * 4 + 1] & 0xFF) << 16)
					| ((keyBytes[i * 4 + 2] & 0xFF) << 8)
					| (keyBytes[i * 4 + 3] & 0xFF);
		}
		return roundKey;
	}

	public static String getSeedEncrypt(String plain, int[] roundKey)
			throws UnsupportedEncodingException, InvalidCipherTextException {
		byte[] data = plain.getBytes("UTF-8");
		byte[] out = process(true, data, roundKey);
		return Base64.encode(out);
	}

	public static String getSeedDecrypt(String enc, int[] roundKey)
			throws UnsupportedEncodingException, InvalidCipherTextException {
		byte[] data = Base64.decode(enc.trim());
		byte[] out = process(false, data, roundKey);
		return new String(out, "UTF-8");
	}

	private static byte[] process(boolean encrypt, byte[] data, int[] roundKey)
			throws InvalidCipherTextException {
		byte[] keyBytes = keyBytes(roundKey);

		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(keyBytes), iv(keyBytes)));

		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);

		if (len == out.length) {
			return out;
		}
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}

	private static byte[] keyBytes(int[] roundKey) {
		if (roundKey == null || roundKey.length < BLOCK_SIZE / 4) {
			throw new IllegalArgumentException("invalid SEED key");
		}
		byte[] keyBytes = new byte[BLOCK_SIZE];
		for (int i = 0; i < BLOCK_SIZE / 4; i++) {
			keyBytes[i * 4] = (byte) (roundKey[i] >>> 24);
			keyBytes[i * 4 + 1] = (byte) (roundKey[i] >>> 16);
			keyBytes[i * 4 + 2] = (byte) (roundKey[i] >>> 8);
			keyBytes[i * 4 + 3] = (byte) roundKey[i];
		}
		return keyBytes;
	}

	/**
	 * The fixed IV: one block of the key encrypted with SEED under that same key.
	 */
	private static byte[] iv(byte[] keyBytes) {
		BlockCipher engine = new SEEDEngine();
		engine.init(true, new KeyParameter(keyBytes));
		byte[] iv = new byte[BLOCK_SIZE];
		engine.processBlock(keyBytes, 0, iv, 0);
		return iv;
	}
}
