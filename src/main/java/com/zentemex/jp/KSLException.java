/*
 * Turns a native KSL return code into an unchecked exception whose message comes from a fixed
 * table and whose code stays available through getErrorCode. The public ERR_ constants republish
 * the KSLNative codes so callers can compare getErrorCode without touching KSLNative.
 */
package com.zentemex.jp;

/**
 * Extends RuntimeException, so KSL can throw it without declaring it, and the stream read, write
 * and close methods throw it alongside their declared IOException.
 */
public class KSLException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The raw native code, kept unchanged even when the message falls back to the unknown-code
	 * text.
	 */
	private int reason;

	/**
	 * Each constant equals the KSLNative code of the same name, covering 1 to 33, so comparisons
	 * with getErrorCode need no KSLNative import.
	 */
	public static final int ERR = KSLNative.KSL_ERR;
	public static final int ERR_NOT_INITIALIZED = KSLNative.KSL_ERR_NOT_INITIALIZED;
	public static final int ERR_INVALID_ARGUMENT = KSLNative.KSL_ERR_INVALID_ARGUMENT;
	public static final int ERR_NO_MEMORY = KSLNative.KSL_ERR_NO_MEMORY;
	public static final int ERR_CANT_DECRYPT = KSLNative.KSL_ERR_CANT_DECRYPT;
	public static final int ERR_KSF_HEADER = KSLNative.KSL_ERR_KSF_HEADER;
	public static final int ERR_CANT_INITIALIZE = KSLNative.KSL_ERR_CANT_INITIALIZE;

	public static final int ERR_BROKEN_FILE = KSLNative.KSL_ERR_BROKEN_FILE;
	public static final int ERR_NO_SECURITY_INFO = KSLNative.KSL_ERR_NO_SECURITY_INFO;
	public static final int ERR_SECSYS0 = KSLNative.KSL_ERR_SECSYS0;
	public static final int ERR_SECSYS1 = KSLNative.KSL_ERR_SECSYS1;
	public static final int ERR_SECSYS2 = KSLNative.KSL_ERR_SECSYS2;
	public static final int ERR_SECSYS3 = KSLNative.KSL_ERR_SECSYS3;
	public static final int ERR_SECSYS4 = KSLNative.KSL_ERR_SECSYS4;
	public static final int ERR_SECSYS5 = KSLNative.KSL_ERR_SECSYS5;
	public static final int ERR_SECSYS6 = KSLNative.KSL_ERR_SECSYS6;
	public static final int ERR_SECSYS7 = KSLNative.KSL_ERR_SECSYS7;

	public static final int ERR_INVALID_HANDLE = KSLNative.KSL_ERR_INVALID_HANDLE;
	public static final int ERR_TOO_MANY_OPEN_FILES = KSLNative.KSL_ERR_TOO_MANY_OPEN_FILES;

	public static final int ERR_BAD_ENVIRONMENT0 = KSLNative.KSL_ERR_BAD_ENVIRONMENT0;
	public static final int ERR_BAD_ENVIRONMENT1 = KSLNative.KSL_ERR_BAD_ENVIRONMENT1;
	public static final int ERR_BAD_ENVIRONMENT2 = KSLNative.KSL_ERR_BAD_ENVIRONMENT2;
	public static final int ERR_BAD_ENVIRONMENT3 = KSLNative.KSL_ERR_BAD_ENVIRONMENT3;

	public static final int ERR_NO_ENTRY = KSLNative.KSL_ERR_NO_ENTRY;
	public static final int ERR_FILE_EXISTS = KSLNative.KSL_ERR_FILE_EXISTS;
	public static final int ERR_NO_ACCESS = KSLNative.KSL_ERR_NO_ACCESS;
	public static final int ERR_DEVICE_IO = KSLNative.KSL_ERR_DEVICE_IO;
	public static final int ERR_INTR = KSLNative.KSL_ERR_INTR;
	public static final int ERR_FILE_TOO_BIG = KSLNative.KSL_ERR_FILE_TOO_BIG;
	public static final int ERR_NO_SPACE = KSLNative.KSL_ERR_NO_SPACE;
	public static final int ERR_INVALID_ARGUMENT2 = KSLNative.KSL_ERR_INVALID_ARGUMENT2;
	public static final int ERR_INTERNAL = KSLNative.KSL_ERR_INTERNAL;
	public static final int ERR_JNI = KSLNative.KSL_ERR_JNI;

	/**
	 * The case labels compile because the KSLNative codes are constant literals, and each code
	 * from 1 to 33 has its own case. Anything else, including KSL_OK (0), falls to default, so 42
	 * gives "Unknown error code: 42".
	 */
	public static String getDescriptionByErrorCode(int rc) {
		switch (rc) {
		case KSLNative.KSL_ERR:
			return "General error";
		case KSLNative.KSL_ERR_NOT_INITIALIZED:
			return "Not initialized";
		case KSLNative.KSL_ERR_INVALID_ARGUMENT:
			return "Invalid argument";
		case KSLNative.KSL_ERR_NO_MEMORY:
			return "Out of memory";
		case KSLNative.KSL_ERR_CANT_DECRYPT:
			return "Decryption failed";
		case KSLNative.KSL_ERR_KSF_HEADER:
			return "Broken header";
		case KSLNative.KSL_ERR_CANT_INITIALIZE:
			return "User Identification is not available";
		case KSLNative.KSL_ERR_BROKEN_FILE:
			return "Broken file";
		case KSLNative.KSL_ERR_NO_SECURITY_INFO:
			return "No security information";

		// The eight security-system codes and the four environment codes get only generic numbered
		// texts, so the message tells no more than the index.
		case KSLNative.KSL_ERR_SECSYS0:
			return "Security system error 0";
		case KSLNative.KSL_ERR_SECSYS1:
			return "Security system error 1";
		case KSLNative.KSL_ERR_SECSYS2:
			return "Security system error 2";
		case KSLNative.KSL_ERR_SECSYS3:
			return "Security system error 3";
		case KSLNative.KSL_ERR_SECSYS4:
			return "Security system error 4";
		case KSLNative.KSL_ERR_SECSYS5:
			return "Security system error 5";
		case KSLNative.KSL_ERR_SECSYS6:
			return "Security system error 6";
		case KSLNative.KSL_ERR_SECSYS7:
			return "Security system error 7";

		case KSLNative.KSL_ERR_INVALID_HANDLE:
			return "Invalid handle";
		case KSLNative.KSL_ERR_TOO_MANY_OPEN_FILES:
			return "Maximum number of files have been opened";

		case KSLNative.KSL_ERR_BAD_ENVIRONMENT0:
			return "Environment error 0";
		case KSLNative.KSL_ERR_BAD_ENVIRONMENT1:
			return "Environment error 1";
		case KSLNative.KSL_ERR_BAD_ENVIRONMENT2:
			return "Environment error 2";
		case KSLNative.KSL_ERR_BAD_ENVIRONMENT3:
			return "Environment error 3";

		case KSLNative.KSL_ERR_NO_ENTRY:
			return "No backend storage";
		case KSLNative.KSL_ERR_FILE_EXISTS:
			return "File exists";
		case KSLNative.KSL_ERR_NO_ACCESS:
			return "No permission for access";
		case KSLNative.KSL_ERR_DEVICE_IO:
			return "Device I/O error";
		case KSLNative.KSL_ERR_INTR:
			return "Interrupted by signal";
		case KSLNative.KSL_ERR_FILE_TOO_BIG:
			return "Too big file size";
		case KSLNative.KSL_ERR_NO_SPACE:
			return "No space at all";
		case KSLNative.KSL_ERR_INVALID_ARGUMENT2:
			return "Invalid argument for backend";
		case KSLNative.KSL_ERR_INTERNAL:
			return "Internal error";
		case KSLNative.KSL_ERR_JNI:
			return "JNI error";
		default:
			return "Unknown error code: " + rc;
		}
	}

	/**
	 * The message is computed from rc before reason is stored; new KSLException(29) reads "Maximum
	 * number of files have been opened", and getErrorCode returns 29.
	 */
	public KSLException(int rc) {
		super(getDescriptionByErrorCode(rc));
		reason = rc;
	}

	public int getErrorCode() {
		return reason;
	}
}
