/*
 * Stand-in for the native KSL library (lib0x000005-KSL-0x01.so), which can't be had here.
 * It implements KSLNative's JNI methods with OpenSSL's libcrypto: the master key comes from the
 * app's package name, the device's identification and the app's signing key. Memory buffers get a
 * 128-byte header; KSF files a KSF_HDR-byte header, then the data under a seekable stream cipher
 * (AES-256-CTR, or ChaCha20 for KC2 in this stand-in).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

enum { OK, ERR, NOT_INITIALIZED, INVALID_ARGUMENT, NO_MEMORY, CANT_DECRYPT, KSF_HEADER,
	CANT_INITIALIZE, NO_ENTRY, FILE_EXISTS, NO_ACCESS, DEVICE_IO, INTR, FILE_TOO_BIG, NO_SPACE,
	INVALID_ARGUMENT2, INTERNAL, JNI, BROKEN_FILE, NO_SECURITY_INFO, INVALID_HANDLE = 28,
	TOO_MANY_OPEN_FILES };
enum { CIPHER_DEFAULT, CIPHER_AES, CIPHER_KC2 };
enum { FLAGS_READ, FLAGS_OPEN_EXISTING, FLAGS_OPEN_ALWAYS, FLAGS_CREATE_NEW, FLAGS_TRUNCATE_ALWAYS };

/* Header of both formats: MAC (or key check) over the rest, magic, cipher, IV. */
#define MAC 0
#define MAGIC 32
#define CIPHER 40
#define IV 48
#define KSF_HDR 64
#define MEM_HDR 128
#define MAX_FILES 32

static int initialized;
static unsigned char keys[64]; /* encryption key, then MAC key */
static unsigned char identity[32];
static struct { int used, fd, ro, cipher; unsigned char iv[16]; int64_t pos; } files[MAX_FILES];

#define F(name) JNIEXPORT jint JNICALL Java_com_zentemex_jp_KSLNative_##name
#define NEED_INIT if (!initialized) return NOT_INITIALIZED
#define NEED_FILE NEED_INIT; if (h < 0 || h >= MAX_FILES || !files[h].used) return INVALID_HANDLE

static void put_int(JNIEnv *e, jintArray a, jint v) { (*e)->SetIntArrayRegion(e, a, 0, 1, &v); }

/* XORs n bytes at data offset off with the cipher's stream, which starts at offset 0 from iv. */
static void xcrypt(int cipher, const unsigned char *iv, uint64_t off, unsigned char *buf, size_t n)
{
	unsigned char ctr[16], skip[64];
	int len, block = cipher == CIPHER_KC2 ? 64 : 16;
	uint64_t count = off / block;
	memcpy(ctr, iv, 16);
	if (cipher == CIPHER_KC2) {
		for (int i = 0; i < 4; i++)
			ctr[i] = count >> (8 * i);
	} else {
		for (int i = 15; i >= 0; i--, count >>= 8) {
			count += ctr[i];
			ctr[i] = count;
		}
	}
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	EVP_EncryptInit_ex(c, cipher == CIPHER_KC2 ? EVP_chacha20() : EVP_aes_256_ctr(), NULL, keys, ctr);
	memset(skip, 0, sizeof skip);
	EVP_EncryptUpdate(c, skip, &len, skip, off % block);
	if (n)
		EVP_EncryptUpdate(c, buf, &len, buf, n);
	EVP_CIPHER_CTX_free(c);
}

/* Fills magic, cipher and the MAC over all of the n bytes after the MAC; the IV is set already. */
static void seal(unsigned char *h, const char *magic, int cipher, size_t n)
{
	memcpy(h + MAGIC, magic, 8);
	h[CIPHER] = cipher;
	HMAC(EVP_sha256(), keys + 32, 32, h + MAGIC, n - MAGIC, h + MAC, NULL);
}

static int check(const unsigned char *h, const char *magic, size_t n, int bad_magic)
{
	unsigned char mac[32];
	if (memcmp(h + MAGIC, magic, 8) || h[CIPHER] > CIPHER_KC2)
		return bad_magic;
	HMAC(EVP_sha256(), keys + 32, 32, h + MAGIC, n - MAGIC, mac, NULL);
	return CRYPTO_memcmp(mac, h + MAC, 32) ? CANT_DECRYPT : OK;
}

/* Calls an object method; does nothing once a Java exception is pending or o is null. */
static jobject call(JNIEnv *e, jobject o, const char *name, const char *sig, ...)
{
	if (!o || (*e)->ExceptionCheck(e))
		return NULL;
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig);
	if (!m)
		return NULL;
	va_list a;
	va_start(a, sig);
	jobject r = (*e)->CallObjectMethodV(e, o, m, a);
	va_end(a);
	return r;
}

/* Clears a pending exception of class cls and says so; other exceptions stay pending. */
static int caught(JNIEnv *e, const char *cls)
{
	jthrowable t = (*e)->ExceptionOccurred(e);
	if (!t)
		return 0;
	(*e)->ExceptionClear(e);
	if ((*e)->IsInstanceOf(e, t, (*e)->FindClass(e, cls)))
		return 1;
	(*e)->Throw(e, t);
	return 0;
}

/* KSLNative's static fields that KSLInit fills and KSLFinish clears, by name and type. */
enum { WM, WI, TM, PM, PI, SIG, CF, BAIS, CERT, KEY, KEPT };
static const char *kept[KEPT][2] = { { "wm", "Landroid/net/wifi/WifiManager;" },
	{ "wi", "Landroid/net/wifi/WifiInfo;" }, { "tm", "Landroid/telephony/TelephonyManager;" },
	{ "pm", "Landroid/content/pm/PackageManager;" }, { "pi", "Landroid/content/pm/PackageInfo;" },
	{ "sig", "Landroid/content/pm/Signature;" }, { "cf", "Ljava/security/cert/CertificateFactory;" },
	{ "bais", "Ljava/io/ByteArrayInputStream;" }, { "cert", "Ljava/security/cert/Certificate;" },
	{ "key", "Ljava/security/Key;" } };

static jobject keep(JNIEnv *e, jclass c, int field, jobject v)
{
	if (!(*e)->ExceptionCheck(e))
		(*e)->SetStaticObjectField(e, c, (*e)->GetStaticFieldID(e, c, kept[field][0], kept[field][1]), v);
	return v;
}

static void digest_string(JNIEnv *e, EVP_MD_CTX *s, jstring str)
{
	const char *u = (*e)->GetStringUTFChars(e, str, NULL);
	EVP_DigestUpdate(s, u, strlen(u) + 1);
	(*e)->ReleaseStringUTFChars(e, str, u);
}

/* The identification string an object gives by method name, or NULL when absent or refused. */
static jstring identification(JNIEnv *e, jobject o, const char *name)
{
	jstring s = call(e, o, name, "()Ljava/lang/String;");
	return caught(e, "java/lang/SecurityException") ? NULL : s;
}

F(KSLInit)(JNIEnv *e, jclass c, jobject ctx)
{
	if (!ctx)
		return INVALID_ARGUMENT;
	jobject wm = keep(e, c, WM,
		call(e, ctx, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", (*e)->NewStringUTF(e, "wifi")));
	jobject wi = keep(e, c, WI,
		call(e, wm, "getConnectionInfo", "()Landroid/net/wifi/WifiInfo;"));
	jobject tm = keep(e, c, TM,
		call(e, ctx, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", (*e)->NewStringUTF(e, "phone")));
	jstring mac = identification(e, wi, "getMacAddress");
	jstring dev = identification(e, tm, "getDeviceId");
	jobject pm = keep(e, c, PM,
		call(e, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
	jstring name = call(e, ctx, "getPackageName", "()Ljava/lang/String;");
	jobject pi = keep(e, c, PI,
		call(e, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", name, 64));
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionClear(e);
		return JNI;
	}
	if (!mac && !dev)
		return CANT_INITIALIZE;
	jobjectArray sigs = pi ? (*e)->GetObjectField(e, pi, (*e)->GetFieldID(e,
		(*e)->GetObjectClass(e, pi), "signatures", "[Landroid/content/pm/Signature;")) : NULL;
	if (!sigs || (*e)->GetArrayLength(e, sigs) == 0)
		return NO_SECURITY_INFO;
	jobject sig = keep(e, c, SIG, (*e)->GetObjectArrayElement(e, sigs, 0));
	jclass cfc = (*e)->FindClass(e, "java/security/cert/CertificateFactory");
	jobject cf = keep(e, c, CF,
		(*e)->CallStaticObjectMethod(e, cfc, (*e)->GetStaticMethodID(e, cfc, "getInstance",
		"(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;"), (*e)->NewStringUTF(e, "X.509")));
	jclass bc = (*e)->FindClass(e, "java/io/ByteArrayInputStream");
	jobject bais = keep(e, c, BAIS, (*e)->NewObject(e, bc,
		(*e)->GetMethodID(e, bc, "<init>", "([B)V"), call(e, sig, "toByteArray", "()[B")));
	jobject cert = keep(e, c, CERT, call(e, cf, "generateCertificate",
		"(Ljava/io/InputStream;)Ljava/security/cert/Certificate;", bais));
	if (caught(e, "java/security/cert/CertificateException") || (!cert && !(*e)->ExceptionCheck(e)))
		return NO_SECURITY_INFO;
	jobject key = keep(e, c, KEY, call(e, cert, "getPublicKey", "()Ljava/security/PublicKey;"));
	jbyteArray enc = call(e, key, "getEncoded", "()[B");
	if ((*e)->ExceptionCheck(e) || !enc) {
		(*e)->ExceptionClear(e);
		return JNI;
	}
	EVP_MD_CTX *s = EVP_MD_CTX_new();
	EVP_DigestInit_ex(s, EVP_sha256(), NULL);
	digest_string(e, s, name);
	if (mac)
		digest_string(e, s, mac);
	if (dev)
		digest_string(e, s, dev);
	jbyte *k = (*e)->GetByteArrayElements(e, enc, NULL);
	EVP_DigestUpdate(s, k, (*e)->GetArrayLength(e, enc));
	(*e)->ReleaseByteArrayElements(e, enc, k, JNI_ABORT);
	EVP_DigestFinal_ex(s, identity, NULL);
	EVP_MD_CTX_free(s);
	SHA512(identity, sizeof identity, keys);
	initialized = 1;
	return OK;
}

F(KSLFinish)(JNIEnv *e, jclass c, jobject ctx)
{
	NEED_INIT;
	for (int i = 0; i < MAX_FILES; i++)
		if (files[i].used)
			close(files[i].fd);
	memset(files, 0, sizeof files);
	for (int i = 0; i < KEPT; i++)
		keep(e, c, i, NULL);
	OPENSSL_cleanse(keys, sizeof keys);
	OPENSSL_cleanse(identity, sizeof identity);
	initialized = 0;
	return OK;
}

F(KSLGetLibInfo)(JNIEnv *e, jclass c, jobject info)
{
	static const char *names[] = { "KLI_version", "KLI_key_version", "KLI_APG_ID", "KLI_KSF_header_len" };
	static const jint values[] = { 1, 1, 5, KSF_HDR };
	if (!info)
		return INVALID_ARGUMENT;
	for (int i = 0; i < 4; i++)
		(*e)->SetIntField(e, info, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, info), names[i], "I"), values[i]);
	return OK;
}

F(KSLCreateGeneCard)(JNIEnv *e, jclass c, jbyteArray card, jbyteArray pub, jintArray length)
{
	NEED_INIT;
	if (!pub || !length)
		return INVALID_ARGUMENT;
	jsize n = (*e)->GetArrayLength(e, pub);
	unsigned char *der = malloc(n), out[1024];
	const unsigned char *p = der;
	(*e)->GetByteArrayRegion(e, pub, 0, n, (jbyte *)der);
	EVP_PKEY *k = d2i_PUBKEY(NULL, &p, n);
	free(der);
	int rc = INVALID_ARGUMENT;
	size_t size = k ? EVP_PKEY_get_size(k) : 0;
	EVP_PKEY_CTX *x = k ? EVP_PKEY_CTX_new(k, NULL) : NULL;
	/* a null card only asks for the size */
	if (k && EVP_PKEY_get_base_id(k) == EVP_PKEY_RSA && size <= sizeof out && (!card
			|| ((*e)->GetArrayLength(e, card) >= (jsize)size && EVP_PKEY_encrypt_init(x) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(x, RSA_PKCS1_OAEP_PADDING) > 0
			&& EVP_PKEY_encrypt(x, out, &size, identity, sizeof identity) > 0))) {
		if (card)
			(*e)->SetByteArrayRegion(e, card, 0, size, (jbyte *)out);
		put_int(e, length, size);
		rc = OK;
	}
	EVP_PKEY_CTX_free(x);
	EVP_PKEY_free(k);
	return rc;
}

F(KSLMemoryEncrypt)(JNIEnv *e, jclass c, jbyteArray out, jbyteArray in, jintArray length, jint type)
{
	NEED_INIT;
	if (!out || !in || !length || type < CIPHER_DEFAULT || type > CIPHER_KC2)
		return INVALID_ARGUMENT;
	jsize n = (*e)->GetArrayLength(e, in), total = n + MEM_HDR;
	if ((*e)->GetArrayLength(e, out) < total)
		return INVALID_ARGUMENT;
	unsigned char *b = calloc(total, 1);
	if (!b)
		return NO_MEMORY;
	(*e)->GetByteArrayRegion(e, in, 0, n, (jbyte *)b + MEM_HDR);
	RAND_bytes(b + IV, 16);
	xcrypt(type, b + IV, 0, b + MEM_HDR, n);
	seal(b, "KSLMEM01", type, total);
	(*e)->SetByteArrayRegion(e, out, 0, total, (jbyte *)b);
	put_int(e, length, total);
	free(b);
	return OK;
}

F(KSLMemoryDecrypt)(JNIEnv *e, jclass c, jbyteArray out, jbyteArray in, jintArray length)
{
	NEED_INIT;
	if (!out || !in || !length)
		return INVALID_ARGUMENT;
	jsize total = (*e)->GetArrayLength(e, in), n = total - MEM_HDR;
	if (n < 0 || (*e)->GetArrayLength(e, out) < n)
		return INVALID_ARGUMENT;
	unsigned char *b = malloc(total);
	if (!b)
		return NO_MEMORY;
	(*e)->GetByteArrayRegion(e, in, 0, total, (jbyte *)b);
	int rc = check(b, "KSLMEM01", total, CANT_DECRYPT);
	if (rc == OK) {
		xcrypt(b[CIPHER], b + IV, 0, b + MEM_HDR, n);
		(*e)->SetByteArrayRegion(e, out, 0, n, (jbyte *)b + MEM_HDR);
		put_int(e, length, n);
	}
	free(b);
	return rc;
}

static int from_errno(void)
{
	switch (errno) {
	case ENOENT: return NO_ENTRY;
	case EEXIST: return FILE_EXISTS;
	case EACCES: case EPERM: case EROFS: case EBADF: return NO_ACCESS;
	case EIO: return DEVICE_IO;
	case EINTR: return INTR;
	case EFBIG: return FILE_TOO_BIG;
	case ENOSPC: case EDQUOT: return NO_SPACE;
	case EINVAL: return INVALID_ARGUMENT2;
	case EMFILE: case ENFILE: return TOO_MANY_OPEN_FILES;
	default: return ERR;
	}
}

/* Length of a file's data, after the header; -1 with errno set on failure. */
static int64_t data_len(int h)
{
	struct stat st;
	return fstat(files[h].fd, &st) ? -1 : st.st_size - KSF_HDR;
}

F(KSLOpenFile)(JNIEnv *e, jclass c, jstring name, jint flags, jintArray handle, jint algorithm)
{
	static const int modes[] = { O_RDONLY, O_RDWR, O_RDWR | O_CREAT, O_RDWR | O_CREAT | O_EXCL,
		O_RDWR | O_CREAT | O_TRUNC };
	NEED_INIT;
	if (!name || !handle || flags < FLAGS_READ || flags > FLAGS_TRUNCATE_ALWAYS
			|| algorithm < CIPHER_DEFAULT || algorithm > CIPHER_KC2)
		return INVALID_ARGUMENT;
	int h = 0;
	while (h < MAX_FILES && files[h].used)
		h++;
	if (h == MAX_FILES)
		return TOO_MANY_OPEN_FILES;
	const char *path = (*e)->GetStringUTFChars(e, name, NULL);
	int fd = open(path, modes[flags] | O_CLOEXEC, 0600);
	(*e)->ReleaseStringUTFChars(e, name, path);
	if (fd < 0)
		return from_errno();
	unsigned char hdr[KSF_HDR] = { 0 };
	struct stat st;
	int rc = fstat(fd, &st) ? from_errno() : OK;
	if (rc == OK && st.st_size == 0 && flags != FLAGS_READ) {
		RAND_bytes(hdr + IV, 16);
		seal(hdr, "KSLKSF01", algorithm == CIPHER_DEFAULT ? CIPHER_AES : algorithm, KSF_HDR);
		if (pwrite(fd, hdr, KSF_HDR, 0) != KSF_HDR)
			rc = from_errno();
	} else if (rc == OK) {
		ssize_t got = pread(fd, hdr, KSF_HDR, 0);
		rc = got < 0 ? from_errno() : got < KSF_HDR ? BROKEN_FILE : check(hdr, "KSLKSF01", KSF_HDR, KSF_HEADER);
	}
	if (rc != OK) {
		close(fd);
		return rc;
	}
	files[h].used = 1;
	files[h].fd = fd;
	files[h].ro = flags == FLAGS_READ;
	files[h].cipher = hdr[CIPHER];
	memcpy(files[h].iv, hdr + IV, 16);
	files[h].pos = 0;
	put_int(e, handle, h);
	return OK;
}

F(KSLGetFileInfo)(JNIEnv *e, jclass c, jint h, jobject info)
{
	NEED_FILE;
	if (!info)
		return INVALID_ARGUMENT;
	int64_t len = data_len(h);
	if (len < 0)
		return from_errno();
	jclass ic = (*e)->GetObjectClass(e, info);
	(*e)->SetLongField(e, info, (*e)->GetFieldID(e, ic, "KFI_filelen", "J"), len);
	(*e)->SetIntField(e, info, (*e)->GetFieldID(e, ic, "KFI_data_cipher", "I"), files[h].cipher);
	return OK;
}

/* Moves the whole array at data offset at, or at the handle's position (at < 0), which moves on. */
static int io(JNIEnv *e, jint h, jbyteArray buf, jlong at, jintArray length, int write, int plain)
{
	NEED_FILE;
	if (!buf || !length)
		return INVALID_ARGUMENT;
	if (write && files[h].ro)
		return NO_ACCESS;
	jsize n = (*e)->GetArrayLength(e, buf);
	int64_t off = at < 0 ? files[h].pos : at;
	unsigned char *b = malloc(n ? n : 1);
	if (!b)
		return NO_MEMORY;
	ssize_t done;
	if (write) {
		(*e)->GetByteArrayRegion(e, buf, 0, n, (jbyte *)b);
		if (!plain)
			xcrypt(files[h].cipher, files[h].iv, off, b, n);
		done = pwrite(files[h].fd, b, n, KSF_HDR + off);
	} else {
		done = pread(files[h].fd, b, n, KSF_HDR + off);
		if (done > 0 && !plain)
			xcrypt(files[h].cipher, files[h].iv, off, b, done);
		if (done > 0)
			(*e)->SetByteArrayRegion(e, buf, 0, done, (jbyte *)b);
	}
	free(b);
	if (done < 0)
		return from_errno();
	if (at < 0)
		files[h].pos += done;
	put_int(e, length, done);
	return OK;
}

#define IO(name, write, plain) \
	F(KSL##name)(JNIEnv *e, jclass c, jint h, jbyteArray b, jintArray n) { return io(e, h, b, -1, n, write, plain); } \
	F(KSLPos##name)(JNIEnv *e, jclass c, jint h, jbyteArray b, jlong at, jintArray n) \
	{ return at < 0 ? INVALID_ARGUMENT : io(e, h, b, at, n, write, plain); }
IO(Read, 0, 0)
IO(ReadPlain, 0, 1)
IO(Write, 1, 0)
IO(WritePlain, 1, 1)

F(KSLSetPos)(JNIEnv *e, jclass c, jint h, jlong offset, jint whence)
{
	NEED_FILE;
	int64_t base = whence == SEEK_SET ? 0 : whence == SEEK_CUR ? files[h].pos : data_len(h);
	if (whence == SEEK_END && base < 0)
		return from_errno();
	if (whence < SEEK_SET || whence > SEEK_END || base + offset < 0)
		return INVALID_ARGUMENT;
	files[h].pos = base + offset;
	return OK;
}

F(KSLGetPos)(JNIEnv *e, jclass c, jint h, jlongArray offset)
{
	NEED_FILE;
	if (!offset)
		return INVALID_ARGUMENT;
	jlong pos = files[h].pos;
	(*e)->SetLongArrayRegion(e, offset, 0, 1, &pos);
	return OK;
}

F(KSLFsync)(JNIEnv *e, jclass c, jint h)
{
	NEED_FILE;
	return fsync(files[h].fd) ? from_errno() : OK;
}

F(KSLClose)(JNIEnv *e, jclass c, jint h)
{
	NEED_FILE;
	files[h].used = 0;
	return close(files[h].fd) ? from_errno() : OK;
}
