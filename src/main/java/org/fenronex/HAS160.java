/*
 * Wraps a native HAS-160 hash from the has160 library and keeps its working state in Java arrays
 * passed to each native call. Callers run init, then update any number of times, then doFinal,
 * which writes the 20-byte digest.
 */
package org.fenronex;

public class HAS160 {
	public static final int HAS160_DIGEST_LENGTH = 20;
	public static final int HAS160_BLOCK_SIZE = 64;

	static {
		System.loadLibrary("has160");
	}
	
	private int[] state = new int[5];
	private int[] length = new int[2];
	private byte[] data = new byte[HAS160_BLOCK_SIZE];

	public void init() {
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
		length[0] = 0;
		length[1] = 0;
	}
	
	public int update(byte[] inputText, int inputTextLen) {
		// Null input or a negative length returns 0 without touching the state.
		if(inputText == null) return 0;
		if(inputTextLen < 0) return 0;
		
		return has160Update(state, length, data, inputText, inputTextLen);
	}
	
	public int doFinal(byte[] digest) {
		if(digest == null) return 0;

		return has160Final(state, length, data, digest);
	}
	
	public int getDigestSize() {
		return HAS160_DIGEST_LENGTH; 
	}
	
	private native int has160Update(int[] state, int[] length, byte[] data, byte[] inputText, int inputTextLen);
	private native int has160Final(int[] state, int[] length, byte[] data, byte[] digest);
}
