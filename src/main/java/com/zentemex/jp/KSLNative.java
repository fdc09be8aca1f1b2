/*
 * Declares the constants and static native entry points of the KSL library, and loads the library
 * when the class initializes. Every entry point returns an int status, with KSL_OK (0) for
 * success. Results, where there are any, come back through caller-supplied objects or one-element
 * arrays, such as the handle from KSLOpenFile or the byte count from KSLRead, which callers read
 * from index 0 after the call.
 */
package com.zentemex.jp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class KSLNative {
	/* open modes */
	public final static int KSL_FLAGS_READ = 0;
	/**
	 * Writable open modes; KSL republishes these four as its FLAG_ constants.
	 */
	public final static int KSL_FLAGS_OPEN_EXISTING = 1;
	public final static int KSL_FLAGS_OPEN_ALWAYS = 2;
	public final static int KSL_FLAGS_CREATE_NEW = 3;
	public final static int KSL_FLAGS_TRUNCATE_ALWAYS = 4;

	/* pos modes */
	public final static int KSL_SEEK_SET = 0;
	/**
	 * Passed as whence to KSLSetPos; Handle.setPos and KSLFile.setPos forward it unchanged.
	 */
	public final static int KSL_SEEK_CUR = 1;
	public final static int KSL_SEEK_END = 2;

	/* cipher types */
	public final static int KSL_CIPHER_DEFAULT = 0;
	/**
	 * Cipher types 0 to 2 for KSLOpenFile and KSLMemoryEncrypt; KSL's read-only openers always
	 * pass 0.
	 */
	public final static int KSL_CIPHER_AES = 1;
	public final static int KSL_CIPHER_KC2 = 2;

	/**
	 * Zero is the only success code: callers compare against it, and KSLException maps each
	 * nonzero code from 1 to 33 to a message.
	 */
	public final static int KSL_OK = 0;
	public final static int KSL_ERR = 1;
	public final static int KSL_ERR_NOT_INITIALIZED = 2;
	public final static int KSL_ERR_INVALID_ARGUMENT = 3;
	public final static int KSL_ERR_NO_MEMORY = 4;
	public final static int KSL_ERR_CANT_DECRYPT = 5;
	public final static int KSL_ERR_KSF_HEADER = 6;
	public final static int KSL_ERR_CANT_INITIALIZE = 7;

	public final static int KSL_ERR_NO_ENTRY = 8;
	public final static int KSL_ERR_FILE_EXISTS = 9;
	public final static int KSL_ERR_NO_ACCESS = 10;
	public final static int KSL_ERR_DEVICE_IO = 11;
	public final static int KSL_ERR_INTR = 12;
	public final static int KSL_ERR_FILE_TOO_BIG = 13;
	public final static int KSL_ERR_NO_SPACE = 14;
	public final static int KSL_ERR_INVALID_ARGUMENT2 = 15;
	public final static int KSL_ERR_INTERNAL = 16;
	public final static int KSL_ERR_JNI = 17;
	public final static int KSL_ERR_BROKEN_FILE = 18;
	public final static int KSL_ERR_NO_SECURITY_INFO = 19;
	public final static int KSL_ERR_SECSYS0 = 20;
	public final static int KSL_ERR_SECSYS1 = 21;
	public final static int KSL_ERR_SECSYS2 = 22;
	public final static int KSL_ERR_SECSYS3 = 23;
	public final static int KSL_ERR_SECSYS4 = 24;
	public final static int KSL_ERR_SECSYS5 = 25;
	public final static int KSL_ERR_SECSYS6 = 26;
	public final static int KSL_ERR_SECSYS7 = 27;
	public final static int KSL_ERR_INVALID_HANDLE = 28;
	public final static int KSL_ERR_TOO_MANY_OPEN_FILES = 29;
	public final static int KSL_ERR_BAD_ENVIRONMENT0 = 30;
	public final static int KSL_ERR_BAD_ENVIRONMENT1 = 31;
	public final static int KSL_ERR_BAD_ENVIRONMENT2 = 32;
	public final static int KSL_ERR_BAD_ENVIRONMENT3 = 33;

	static WifiManager wm;
	static WifiInfo wi;
	static TelephonyManager tm;
	static PackageManager pm;
	static PackageInfo pi;
	static Signature sig;
	static CertificateFactory cf;
	static ByteArrayInputStream bais;
	static Certificate cert;
	static Key key;

	/* native methods */
	public native static int KSLInit(Object context);

	public native static int KSLFinish(Object context);

	public native static int KSLGetLibInfo(KSLLibInfo libInfo);

	public native static int KSLCreateGeneCard(byte[] geneCard, byte[] pubKey,
			int[] length);

	/**
	 * On KSL_OK, handle[0] holds the new file's handle number, which each later file call takes as
	 * its first argument.
	 */
	public native static int KSLOpenFile(String filename, int flags,
			int[] handle, int algorithm);

	public native static int KSLGetFileInfo(int handle, KSLFileInfo info);

	/**
	 * length[0] holds the byte count after the call; KSLInputStream treats anything but 1 as end
	 * of stream for its one-byte reads.
	 */
	public native static int KSLRead(int in, byte[] out, int[] length);

	public native static int KSLReadPlain(int in, byte[] out, int[] length);

	public native static int KSLWrite(int out, byte[] buf, int[] length);

	public native static int KSLWritePlain(int out, byte[] buf, int[] length);

	public native static int KSLSetPos(int handle, long offset, int whence);

	public native static int KSLGetPos(int handle, long[] offset);

	public native static int KSLFsync(int handle);

	public native static int KSLClose(int handle);

	/**
	 * outputLength[0] receives the bytes actually produced; KSL sizes outputBuffer at input plus
	 * 128 for encrypt and input minus 128 for decrypt.
	 */
	public native static int KSLMemoryEncrypt(byte[] outputBuffer,
			byte[] inputBuffer, int[] outputLength, int type);

	public native static int KSLMemoryDecrypt(byte[] outputBuffer,
			byte[] inputBuffer, int[] outputLength);

	public native static int KSLPosRead(int in, byte[] out, long position,
			int[] length);

	public native static int KSLPosReadPlain(int in, byte[] out,
			long position, int[] length);

	public native static int KSLPosWrite(int out, byte[] buf, long position,
			int[] length);

	public native static int KSLPosWritePlain(int out, byte[] buf,
			long position, int[] length);

	/* load the native library */
	static {
		// Runs on class initialization, so the library is loaded before the first native call;
		// System.loadLibrary throws UnsatisfiedLinkError if it cannot be found.
		System.loadLibrary("0x000005-KSL-0x01");
	}
}
