package org.fenronex;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KcdsaTest {
	// 512-bit p, 160-bit q dividing p-1, g of order q
	private static final BigInteger P = new BigInteger("8e6effdcd9e602481e64cb072c4a5937b987060488dab6caba4209354a805d785e4d27210a6acb256e0b9adc0e87cfd9ef63dc8ea39e16e777384caccf8d27af", 16);
	private static final BigInteger Q = new BigInteger("99170fbb183477a35a94c9bf390b770209d32b71", 16);
	private static final BigInteger G = new BigInteger("526ac3d22591a4a9b4dbc9e757e7bc58173d41bb8bdfc96ad8bbf7892248dae028663d85f62296817d04928f429bc4f962d4a31f9f48c78fc520472352523039", 16);

	private static String has160(String s) {
		HAS160 h = new HAS160();
		h.init();
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		h.update(b, b.length);
		byte[] d = new byte[h.getDigestSize()];
		h.doFinal(d);
		StringBuilder sb = new StringBuilder();
		for (byte x : d)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	@Test
	public void has160MatchesTheStandardVectors() {
		assertEquals("307964ef34151d37c8047adec7ab50f4ff89762d", has160(""));
		assertEquals("4872bcbc4cd0f0a9dc7c2f7045e5b43b6c830db8", has160("a"));
		assertEquals("975e810488cf2a3d49838478124afce4b1c78804", has160("abc"));
		assertEquals("2338dbc8638d31225f73086246ba529f96710bc6", has160("message digest"));
	}

	private static int verify(BigInteger y, BigInteger[] sig, String msg) {
		KCDSA v = new KCDSA();
		v.setParams(P, Q, G, y, KCDSA.KCDSA_VERIFY);
		v.init(false);
		byte[] m = msg.getBytes(StandardCharsets.UTF_8);
		v.msg(m, m.length);
		return v.verify(sig[0], sig[1]);
	}

	@Test
	public void signatureVerifiesOnlyForTheSignedMessage() {
		KCDSA s = new KCDSA();
		s.setParams(P, Q, G, new BigInteger("1234567890abcdef1234567890abcdef", 16), KCDSA.KCDSA_SIGN);
		s.init(true);
		byte[] m = "meet me at noon".getBytes(StandardCharsets.UTF_8);
		s.msg(m, m.length);
		BigInteger[] sig = s.signTest().clone();

		assertEquals(1, verify(s.getPublicKey(), sig, "meet me at noon"));
		assertEquals(0, verify(s.getPublicKey(), sig, "meet me at nine"));
	}
}
