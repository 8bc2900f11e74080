package com.jalbelia.dailycouple;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;

/**
 * KISA SEED-128 (CBC, PKCS7 padding) with the fixed app key; ciphertext as lower-case hex.
 */
public class KISALibrary {
	private static final byte[] KEY = "DailyCoupleSeed!".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "jalbelia-dc-iv00".getBytes(StandardCharsets.US_ASCII);
	private static final String HEX = "0123456789abcdef";

	public static String Encrypt(String plain) {
		if (plain == null)
			return null;
		try {
			byte[] out = crypt(true, plain.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(out.length * 2);
			for (byte b : out) {
				sb.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
			}
			return sb.toString();
		} catch (Exception e) {
			WNUtility.log("KISALibrary.Encrypt : " + e);
			return null;
		}
	}

	public static String Decrypt(String cipher) {
		if (cipher == null || cipher.length() == 0 || cipher.length() % 32 != 0)
			return "";
		try {
			byte[] in = new byte[cipher.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(cipher.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(crypt(false, in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			WNUtility.log("KISALibrary.Decrypt : " + e);
			return "";
		}
	}

	private static byte[] crypt(boolean encrypt, byte[] in) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		byte[] res = new byte[n];
		System.arraycopy(out, 0, res, 0, n);
		return res;
	}
}
