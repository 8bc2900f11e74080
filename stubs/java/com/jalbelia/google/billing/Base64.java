// Stand-in for the Play in-app billing helper (IAB v3 sample utils): Base64.
package com.jalbelia.google.billing;

public class Base64 {
	private Base64() {
	}

	/** Standard Base64 with padding and no line breaks. */
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
