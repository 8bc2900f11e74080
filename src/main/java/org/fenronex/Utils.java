package org.fenronex;

public class Utils {
	/**
	 * Copies length bytes of src starting at offset.
	 */
	public static byte[] subBytes(byte[] src, int offset, int length) {
		byte[] dest = new byte[length];
		System.arraycopy(src, offset, dest, 0, length);
		return dest;
	}
}
