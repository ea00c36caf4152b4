/*
 * libim: the native methods of com.nortenix.globalData.Fun.
 *
 * NativeCryptoAESDecode(byte[]) -> byte[]
 *   Decrypts the records of the server's data files (the callers Base64-decode a record and pass
 *   the raw cipher bytes). AES-128-ECB through OpenSSL EVP, no padding removed: the writer fills
 *   the plain text (UTF-8 JSON) with 0x00 bytes up to a multiple of 16, and the callers strip the
 *   trailing zeros. Key: the project's data key, 16 zero bytes. Java: "AES/ECB/NoPadding".
 *   The result has the input's length; null when the length is not a multiple of 16 or OpenSSL
 *   fails, an empty array for empty input.
 *
 * NativeXIDMake(String, String) -> String
 *   The id of a group chat made from its department list and member list: the lower-case hex of
 *   SHA-256(UTF-8(uid1) || 0x00 || UTF-8(uid2)), 64 characters, the length of every group id
 *   (callers upper-case it). Deterministic, so the same lists always give the same chat.
 *
 * NativeAudio*: a stand-in. The audio engine drives the device's speaker and microphone; this
 *   part only hands out and frees a handle that keeps the settings given. Nothing is played or
 *   recorded.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char aes_key[16] = {0};

JNIEXPORT jbyteArray JNICALL
Java_com_nortenix_globalData_Fun_NativeCryptoAESDecode(JNIEnv *env, jclass cls, jbyteArray encode)
{
	jsize len;
	jbyte *in;
	unsigned char *out;
	int outlen = 0, finlen = 0, ok;
	EVP_CIPHER_CTX *ctx;
	jbyteArray result = NULL;

	if (encode == NULL)
		return NULL;
	len = (*env)->GetArrayLength(env, encode);
	if (len % 16 != 0)
		return NULL;
	if (len == 0)
		return (*env)->NewByteArray(env, 0);

	out = malloc(len);
	ctx = EVP_CIPHER_CTX_new();
	if (out == NULL || ctx == NULL) {
		free(out);
		EVP_CIPHER_CTX_free(ctx);
		return NULL;
	}
	in = (*env)->GetByteArrayElements(env, encode, NULL);
	ok = EVP_DecryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, aes_key, NULL)
		&& EVP_CIPHER_CTX_set_padding(ctx, 0)
		&& EVP_DecryptUpdate(ctx, out, &outlen, (unsigned char *)in, len)
		&& EVP_DecryptFinal_ex(ctx, out + outlen, &finlen);
	(*env)->ReleaseByteArrayElements(env, encode, in, JNI_ABORT);
	EVP_CIPHER_CTX_free(ctx);

	if (ok) {
		result = (*env)->NewByteArray(env, outlen + finlen);
		if (result != NULL)
			(*env)->SetByteArrayRegion(env, result, 0, outlen + finlen, (jbyte *)out);
	}
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL
Java_com_nortenix_globalData_Fun_NativeXIDMake(JNIEnv *env, jclass cls, jstring uid1, jstring uid2)
{
	static const char hex[] = "0123456789abcdef";
	const char *s1 = uid1 ? (*env)->GetStringUTFChars(env, uid1, NULL) : NULL;
	const char *s2 = uid2 ? (*env)->GetStringUTFChars(env, uid2, NULL) : NULL;
	unsigned char md[32], zero = 0;
	unsigned int mdlen = 0;
	char text[65];
	int i, ok;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();

	ok = ctx != NULL
		&& EVP_DigestInit_ex(ctx, EVP_sha256(), NULL)
		&& EVP_DigestUpdate(ctx, s1 ? s1 : "", s1 ? strlen(s1) : 0)
		&& EVP_DigestUpdate(ctx, &zero, 1)
		&& EVP_DigestUpdate(ctx, s2 ? s2 : "", s2 ? strlen(s2) : 0)
		&& EVP_DigestFinal_ex(ctx, md, &mdlen);
	EVP_MD_CTX_free(ctx);
	if (s1)
		(*env)->ReleaseStringUTFChars(env, uid1, s1);
	if (s2)
		(*env)->ReleaseStringUTFChars(env, uid2, s2);
	if (!ok)
		return (*env)->NewStringUTF(env, "");

	for (i = 0; i < 32; i++) {
		text[i * 2] = hex[md[i] >> 4];
		text[i * 2 + 1] = hex[md[i] & 15];
	}
	text[64] = 0;
	return (*env)->NewStringUTF(env, text);
}

/*
 * Audio engine: a plain stand-in for the device engine. A handle is a malloc'd block holding the
 * defaults in force when it was made and whether it was started; no sound is played or recorded.
 */
struct audio_engine {
	int sample_rate;
	int frames_per_burst;
	int started;
};

static int default_sample_rate = 48000;
static int default_frames_per_burst = 192;

JNIEXPORT jlong JNICALL
Java_com_nortenix_globalData_Fun_NativeAudioPlayCreateEngine(JNIEnv *env, jclass cls)
{
	struct audio_engine *e = calloc(1, sizeof(*e));

	if (e == NULL)
		return 0;
	e->sample_rate = default_sample_rate;
	e->frames_per_burst = default_frames_per_burst;
	return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL
Java_com_nortenix_globalData_Fun_NativeAudioPlaySetDefaultSampleRate(JNIEnv *env, jclass cls, jint sampleRate)
{
	default_sample_rate = sampleRate;
}

JNIEXPORT void JNICALL
Java_com_nortenix_globalData_Fun_NativeAudioPlaySetDefaultFramesPerBurst(JNIEnv *env, jclass cls, jint framesPerBurst)
{
	default_frames_per_burst = framesPerBurst;
}

JNIEXPORT void JNICALL
Java_com_nortenix_globalData_Fun_NativeAudioPlayStartEngine(JNIEnv *env, jclass cls, jlong pEngine)
{
	struct audio_engine *e = (struct audio_engine *)(intptr_t)pEngine;

	if (e != NULL)
		e->started = 1;
}

JNIEXPORT void JNICALL
Java_com_nortenix_globalData_Fun_NativeAudioPlayDeleteEngine(JNIEnv *env, jclass cls, jlong pEngine)
{
	free((void *)(intptr_t)pEngine);
}

JNIEXPORT void JNICALL
Java_com_nortenix_globalData_Fun_NativeAudioRecordDeleteEngine(JNIEnv *env, jclass cls, jlong pRecord)
{
	free((void *)(intptr_t)pRecord);
}
