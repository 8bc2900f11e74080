/*
 * HAS-160 (TTAS.KO-12.0011/R2), the native half of org.fenronex.HAS160.
 * The running state lives in the Java arrays: state[5], length[2] (bit count lo/hi), data[64] (partial block).
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define ROTL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

static const int S1[20] = { 5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13 };
static const int S2[4] = { 10, 17, 25, 30 };
static const uint32_t K[4] = { 0x00000000, 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc };

/* message word used at each step of each round (16..19 are the extra words) */
static const int L[4][20] = {
	{ 18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15 },
	{ 18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0 },
	{ 18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3 },
	{ 18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12 }
};

/* the words XORed into the extra words X[16..19] of each round */
static const int XW[4][4][4] = {
	{ { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 }, { 12, 13, 14, 15 } },
	{ { 3, 6, 9, 12 }, { 15, 2, 5, 8 }, { 11, 14, 1, 4 }, { 7, 10, 13, 0 } },
	{ { 12, 5, 14, 7 }, { 0, 9, 2, 11 }, { 4, 13, 6, 15 }, { 8, 1, 10, 3 } },
	{ { 7, 2, 13, 8 }, { 3, 14, 9, 4 }, { 15, 10, 5, 0 }, { 11, 6, 1, 12 } }
};

static void compress(uint32_t h[5], const unsigned char *block)
{
	uint32_t X[20], A = h[0], B = h[1], C = h[2], D = h[3], E = h[4], F, T;
	int r, j;

	for (j = 0; j < 16; j++)
		X[j] = (uint32_t)block[4 * j] | ((uint32_t)block[4 * j + 1] << 8)
			| ((uint32_t)block[4 * j + 2] << 16) | ((uint32_t)block[4 * j + 3] << 24);
	for (r = 0; r < 4; r++) {
		for (j = 0; j < 4; j++)
			X[16 + j] = X[XW[r][j][0]] ^ X[XW[r][j][1]] ^ X[XW[r][j][2]] ^ X[XW[r][j][3]];
		for (j = 0; j < 20; j++) {
			if (r == 0)
				F = (B & C) | (~B & D);
			else if (r == 2)
				F = C ^ (B | ~D);
			else
				F = B ^ C ^ D;
			T = ROTL(A, S1[j]) + F + E + X[L[r][j]] + K[r];
			E = D;
			D = C;
			C = ROTL(B, S2[r]);
			B = A;
			A = T;
		}
	}
	h[0] += A;
	h[1] += B;
	h[2] += C;
	h[3] += D;
	h[4] += E;
}

/* Feeds len bytes to the state; a full buffer is compressed. */
static void update(uint32_t h[5], uint32_t cnt[2], unsigned char *buf, const unsigned char *in, uint32_t len)
{
	uint32_t idx = (cnt[0] >> 3) & 63, n;

	if ((cnt[0] += len << 3) < (len << 3))
		cnt[1]++;
	cnt[1] += len >> 29;
	while (len > 0) {
		n = 64 - idx < len ? 64 - idx : len;
		memcpy(buf + idx, in, n);
		idx += n;
		in += n;
		len -= n;
		if (idx == 64) {
			compress(h, buf);
			idx = 0;
		}
	}
}

JNIEXPORT jint JNICALL Java_org_fenronex_HAS160_has160Update(JNIEnv *env, jobject obj, jintArray state, jintArray length,
	jbyteArray data, jbyteArray inputText, jint inputTextLen)
{
	uint32_t h[5], cnt[2];
	unsigned char buf[64];
	jbyte *in;

	if (inputTextLen > (*env)->GetArrayLength(env, inputText))
		return 0;
	(*env)->GetIntArrayRegion(env, state, 0, 5, (jint *)h);
	(*env)->GetIntArrayRegion(env, length, 0, 2, (jint *)cnt);
	(*env)->GetByteArrayRegion(env, data, 0, 64, (jbyte *)buf);
	in = (*env)->GetByteArrayElements(env, inputText, NULL);
	update(h, cnt, buf, (const unsigned char *)in, (uint32_t)inputTextLen);
	(*env)->ReleaseByteArrayElements(env, inputText, in, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, state, 0, 5, (jint *)h);
	(*env)->SetIntArrayRegion(env, length, 0, 2, (jint *)cnt);
	(*env)->SetByteArrayRegion(env, data, 0, 64, (jbyte *)buf);
	return 1;
}

JNIEXPORT jint JNICALL Java_org_fenronex_HAS160_has160Final(JNIEnv *env, jobject obj, jintArray state, jintArray length,
	jbyteArray data, jbyteArray digest)
{
	static const unsigned char pad[64] = { 0x80 };
	uint32_t h[5], cnt[2], idx;
	unsigned char buf[64], bits[8], out[20];
	int i;

	if ((*env)->GetArrayLength(env, digest) < 20)
		return 0;
	(*env)->GetIntArrayRegion(env, state, 0, 5, (jint *)h);
	(*env)->GetIntArrayRegion(env, length, 0, 2, (jint *)cnt);
	(*env)->GetByteArrayRegion(env, data, 0, 64, (jbyte *)buf);
	/* 0x80, zeros up to 56 mod 64, then the 64-bit bit count, little-endian */
	for (i = 0; i < 8; i++)
		bits[i] = (unsigned char)(cnt[i / 4] >> (8 * (i % 4)));
	idx = (cnt[0] >> 3) & 63;
	update(h, cnt, buf, pad, idx < 56 ? 56 - idx : 120 - idx);
	update(h, cnt, buf, bits, 8);
	for (i = 0; i < 20; i++)
		out[i] = (unsigned char)(h[i / 4] >> (8 * (i % 4)));
	(*env)->SetByteArrayRegion(env, digest, 0, 20, (jbyte *)out);
	(*env)->SetIntArrayRegion(env, state, 0, 5, (jint *)h);
	(*env)->SetIntArrayRegion(env, length, 0, 2, (jint *)cnt);
	(*env)->SetByteArrayRegion(env, data, 0, 64, (jbyte *)buf);
	return 1;
}
