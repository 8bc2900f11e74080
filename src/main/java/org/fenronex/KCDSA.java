/*
 * Signs and verifies messages with discrete-log keys over p, q and g, hashing with HAS160.
 * setParams must come first, because it sets the byte sizes and random seeds that genKeyPair and
 * sign use. init then starts a hash over z (y mod 2^512), msg adds message bytes, and sign or
 * verify finishes that hash. The has160 object, tmp buffer and signature array are shared across
 * calls, so each sign returns the same array, overwritten by the next call.
 */
package org.fenronex;

import java.math.BigInteger;
import java.security.SecureRandom;

public class KCDSA
{
	public static final int KCDSA_SIGN = 1;
	public static final int KCDSA_VERIFY = 2;
	
	private static final byte KCDSA_RANDOM_K[] = new byte[] {
		(byte)0x4B, (byte)0x03, (byte)0x7E, (byte)0x4B, (byte)0x57, (byte)0x3B, (byte)0xB7, (byte)0xE3, (byte)0x34, (byte)0xCA, (byte)0xD0, (byte)0xA7,
		(byte)0x0B, (byte)0xED, (byte)0x6B, (byte)0x58, (byte)0x81, (byte)0xDF, (byte)0x9E, (byte)0x8E
	};
	
	private BigInteger p;
	private BigInteger q;
	private BigInteger g;
	private BigInteger x;
	private BigInteger y;
	
	private BigInteger KKEY;  // KCDSA 지수 
	private BigInteger KSEED; // KCDSA 지수 
	private BigInteger XKEY;
	private int bBitsLen;
	private int bBytesLen;
	private BigInteger powB;
	
	private BigInteger z;
	private HAS160 has160 = new HAS160();
	private BigInteger[] signature = new BigInteger[2];
	
	private BigInteger l;
	private byte[] tmp;
	private SecureRandom random;
	
	public KCDSA() {
		byte[] binary = new byte[65];
		binary[0] = 0x01;
		// One 0x01 byte followed by 64 zero bytes is 256^64, so l = 2^512.
		this.l = new BigInteger(binary);
		this.tmp = new byte[HAS160.HAS160_DIGEST_LENGTH];
		this.random = new SecureRandom();
	}
	
	/**
	 * 파라미터 설정
	 * @param pri_pub_key 공개키/개인키
	 * @param key_type KCDSA_SIGN:전자서명 개인키, KCDSA_VERIFY:베리파이 공개기
	 * @return 1/0
	 */
	public int setParams(BigInteger p, BigInteger q, BigInteger g, BigInteger pri_pub_key, int key_type) {
		if (p == null || q == null || g == null) {
			return 0;
		}

		this.p = p;
		this.q = q;
		this.g = g;

		this.bBitsLen = this.q.bitLength();
		// One byte more than the bit length needs: a 160-bit q gives 21 bytes.
		this.bBytesLen = (this.bBitsLen / 8) + 1;
		
		// 난수 KEY/SEED 생성 
		byte[] binary = new byte[this.bBytesLen];
		this.random.nextBytes(binary);
		// Zeroing the top byte keeps the value non-negative and below 2^(8·(bBytesLen−1)), which
		// is 2^160 for a 21-byte buffer.
		binary[0] = 0;
		this.XKEY = new BigInteger(binary);
		binary = new byte[this.bBytesLen];
		this.random.nextBytes(binary);
		binary[0] = 0;
		this.KKEY = new BigInteger(binary);
		
		binary = new byte[this.bBytesLen];
		this.random.nextBytes(binary);
		this.KSEED = prng(binary, this.bBitsLen);
		
		binary = new byte[this.bBytesLen];
		binary[0] = 0x01;
		// 0x01 over bBytesLen−1 zero bytes gives 2^(8·(bBytesLen−1)), 2^160 for a 160-bit q; this
		// bounds the seed sums taken mod powB.
		this.powB = new BigInteger(binary);
		int shift = (this.bBitsLen % 8);
		this.powB.shiftLeft(shift);
		
		if (key_type == KCDSA_SIGN && pri_pub_key != null)
		{
			// 개인키
			this.x = pri_pub_key;
			// 공개키 생성
			BigInteger yBigInteger = this.x.modInverse(this.q);
			// The public key is y = g^(x⁻¹ mod q) mod p; modInverse throws ArithmeticException
			// when x has no inverse mod q.
			this.y = g.modPow(yBigInteger, p);
		}
		else if (key_type == KCDSA_VERIFY && pri_pub_key != null)
		{
			// 공개키
			this.y = pri_pub_key;
		}

		// Returns 1 once p, q and g are set, even when the key is null or key_type matches neither
		// constant, which leaves x and y unchanged.
		return 1;
	}
	
	/**
	 * 개인키 / 공개키 생성
	 * @return 1/0
	 */
	public int genKeyPair() {
		// bBytesLen, powB and XKEY come from setParams, so that call must come first.
		if (this.p == null || this.q == null || this.g == null) return 0;

		// 랜덤 xSeed 생성
		byte[] binary = new byte[this.bBytesLen];
		this.random.nextBytes(binary);
		BigInteger xSeed = prng(binary, this.bBitsLen);
		
		BigInteger T = this.XKEY.add(xSeed).mod(this.powB);
		
		this.x = prng(T.toByteArray(), this.bBitsLen).mod(this.q);
		
		// XKEY moves forward after each key, so a later genKeyPair starts from a different T.
		this.XKEY = this.XKEY.add(prng(this.x.add(xSeed.mod(this.powB)).toByteArray(), this.bBitsLen).mod(this.powB));
		
		// x의 역원
		BigInteger yBigInteger = this.x.modInverse(this.q);
		// 공개키 생성
		this.y = g.modPow(yBigInteger, p);

		return 1;
	}
	
	public BigInteger	getPrivateKey() {
		return this.x;
	}
	
	public BigInteger	getPublicKey() {
		return this.y;
	}
	
	private void genZ() {
		// Z = y % l;
		this.z = this.y.mod(l);
	}

	/**
	 * Builds a value from HAS160 digests of seed plus one counter byte: t full 160-bit blocks,
	 * then a last digest reduced by b. For n = 160, t = 1 and b = 0. Block 0 hashes seed‖0x00, and
	 * the last digest is taken mod 1, adding 0, so the result is the digest of seed‖0x00.
	 */
	private BigInteger prng(byte[] seed, int n) {
		int t = n / 160;
		int b = n % 160;
		
		byte[] inputText = new byte[seed.length + 1];
		System.arraycopy(seed, 0, inputText, 0, seed.length);
		
		byte[] outputText = new byte[20];
		
		BigInteger s = BigInteger.ZERO;
		for (int i = 0; i < t; i++) {
			inputText[seed.length] = (byte)i;
			this.has160.init();
			this.has160.update(inputText, inputText.length);
			this.has160.doFinal(outputText);
			
			// The digest is read as two's complement, so a first byte of 0x80 or more gives a
			// negative value; callers then apply mod, which returns a non-negative result.
			BigInteger v = new BigInteger(outputText);
			byte[] bb = new byte[i * 20 + 1];
			bb[0] = 0x01;
			v.multiply(new BigInteger(bb));
			
			s = s.add(v);
		}
		
		inputText[seed.length] = (byte)t;
		this.has160.init();
		this.has160.update(inputText, inputText.length);
		this.has160.doFinal(outputText);

		// For b = 100 the array has 13 bytes, so the last digest is reduced mod 2^96.
		byte[] bb = new byte[b / 8 + 1]; //? b가 8비트 이하인경우?!
		bb[0] = 0x01;
		BigInteger v = (new BigInteger(outputText)).mod(new BigInteger(bb));
		s = s.add(v);
		
		return s;
	}

	/**
	 * 서명/검증 초기화
	 * @param bSign true: 서명 false: 검증
	 * @return 1/0
	 */
	public int init(boolean bSign) {
		// Signing needs x, and both modes need y, since z is derived from y.
		if ((bSign && this.x == null) || this.y == null) return 0;
		genZ();
	    
		this.has160.init();
		byte[] zByte = this.z.toByteArray();
		this.has160.update(zByte, zByte.length); //Z를 먼저 해시
		
	    return 1;
	}
	
	/**
	 * 해시할 데이터 추가
	 * @return 1/0
	 */
	public int msg(byte[] msg, int length) {
		return this.has160.update(msg, length);
	}
	
	/**
	 * 전자서명 생성
	 * @return 서명 값
	 */
	public BigInteger[] sign() {
		if (this.p == null || this.q == null || this.g == null || this.x == null)
			return null;
		
	    // Finishing the hash started by init and msg gives h; init must run again before the next
	    // message.
	    this.has160.doFinal(this.tmp);
	    BigInteger h = new BigInteger(this.tmp);
	    
		BigInteger kSeed = this.KKEY.add(this.KSEED).mod(this.powB);
		BigInteger k = prng(kSeed.toByteArray(), this.bBitsLen).mod(this.q);
		// KKEY moves forward after every signature, so the next call derives a different k.
		this.KKEY = this.KKEY.add(prng(k.add(this.KSEED.mod(this.powB)).toByteArray(), this.bBitsLen).mod(this.powB));
		
		BigInteger t = g.modPow(k, this.p);
		byte[] tBytes = t.toByteArray();
		// toByteArray prepends a 0x00 sign byte when t's top bit is set. The subBytes call with
		// offset 1 and length−1 hashes t without it, as verify does with u.
		if (tBytes[0] == 0x00) {
			tBytes = Utils.subBytes(tBytes, 1, tBytes.length - 1);
		}
		
		has160.init();
		has160.update(tBytes, tBytes.length);
		has160.doFinal(this.tmp);
		
		this.signature[0] = new BigInteger(this.tmp);
		BigInteger e = this.signature[0].xor(h).mod(this.q);
		
		k = k.subtract(e);

		// s = x·(k − e) mod q; BigInteger.mod keeps it in 0..q−1 even when k − e is negative.
		this.signature[1] = this.x.multiply(k).mod(this.q);
		
		return this.signature;
	}
	
	/**
	 * Same steps as sign, but k comes from the fixed KCDSA_RANDOM_K bytes and KKEY is untouched,
	 * so the same key and message always give the same signature.
	 */
	public BigInteger[] signTest() {
		if (this.p == null || this.q == null || this.g == null || this.x == null)
			return null;
		
		this.has160.doFinal(this.tmp);
	    BigInteger h = new BigInteger(this.tmp);

		BigInteger k = new BigInteger(KCDSA_RANDOM_K);
		
		BigInteger t = g.modPow(k, this.p);
		byte[] tBytes = t.toByteArray();
		if (tBytes[0] == 0x00) {
			tBytes = Utils.subBytes(tBytes, 1, tBytes.length - 1);
		}
		
		has160.init();
		has160.update(tBytes, tBytes.length);
		has160.doFinal(this.tmp);
		
		this.signature[0] = new BigInteger(this.tmp);
		
		BigInteger e = this.signature[0].xor(h).mod(this.q);
		
		k = k.subtract(e);

		this.signature[1] = this.x.multiply(k).mod(this.q);
		
		return this.signature;
	}

	/**
	 * 전자서명 검증
	 * @return 1/0
	 */
	public int verify(BigInteger r, BigInteger s) {
		// Rejects an r longer than 20 bytes when encoded, or an s not below q, before any modular
		// work.
		if (this.p == null || this.q == null || this.g == null || this.y == null
			|| r.toByteArray().length > 20 || s.compareTo(this.q) >= 0)
			return 0;
		
		this.has160.doFinal(this.tmp);
		
	    BigInteger h = new BigInteger(this.tmp);		
		
		BigInteger e = r;    // r^h
		e = e.xor(h);
		e = e.mod(this.q);
		
		// With y = g^(x⁻¹ mod q) and s = x(k − e) mod q, y^s·g^e reduces to g^k when g has order
		// q, so u equals the t that sign hashed.
		BigInteger u = y.modPow(s, this.p).multiply(g.modPow(e, p));
		u = u.mod(p);

		byte[] uBytes = u.toByteArray();
		if (uBytes[0] == 0x00) {
			uBytes = Utils.subBytes(uBytes, 1, uBytes.length - 1);
		}
		
		has160.init();
		has160.update(uBytes, uBytes.length);
		has160.doFinal(this.tmp);
		
		BigInteger v = new BigInteger(this.tmp);

		// Returns 1 when r equals the digest of u, and 0 otherwise.
		return (r.compareTo(v) == 0) ? 1 : 0;
	}
}
