/*
 * Wraps the native KSL library behind one cached instance: get runs KSLInit once, and finish runs
 * KSLFinish and clears the cache, so a later get initializes again. KSL's own methods turn any
 * nonzero native return code into a KSLException. Opened files are int handles from KSLOpenFile,
 * wrapped in a CryptoHandle whose calls go to KSLRead, KSLWrite and their positional forms.
 * PlainHandle sends the same number to the Plain variants, and the stream classes check the raw
 * codes these handles return.
 */
package com.zentemex.jp;

public class KSL {
	public static final int CIPHER_DEFAULT = KSLNative.KSL_CIPHER_DEFAULT;
	public static final int CIPHER_AES = KSLNative.KSL_CIPHER_AES;
	public static final int CIPHER_KC2 = KSLNative.KSL_CIPHER_KC2;
	
	/**
	 * Writable open modes, values 1 to 4; the read mode KSL_FLAGS_READ (0) is not republished here
	 * and is used only by the ReadOnly openers.
	 */
	public static final int FLAG_OPEN_EXISTING = KSLNative.KSL_FLAGS_OPEN_EXISTING;
	public static final int FLAG_OPEN_ALWAYS = KSLNative.KSL_FLAGS_OPEN_ALWAYS;
	public static final int FLAG_CREATE_NEW = KSLNative.KSL_FLAGS_CREATE_NEW;
	public static final int FLAG_TRUNCATE_ALWAYS = KSLNative.KSL_FLAGS_TRUNCATE_ALWAYS;
	
	private Object context;

	private KSL() {
		
	}

	/**
	 * Volatile so the unlocked first check in get sees a fully built instance published by another
	 * thread.
	 */
	private static volatile KSL theInstance;
	
	/**
	 * Only the first caller while theInstance is null runs KSLInit; later calls return the cached
	 * instance and ignore their context argument. A failed KSLInit throws and leaves theInstance
	 * null, so the next call tries again.
	 */
	public static KSL get(Object context) {
		if (theInstance == null) {
			synchronized (KSL.class) {
				if (theInstance == null) {
					int rc = KSLNative.KSLInit(context);
					if (rc != KSLNative.KSL_OK) {
						throw new KSLException(rc);
					}
					
					KSL ksl = new KSL();
					ksl.context = context;
					theInstance = ksl;
				}
			}
		}
		
		return theInstance;
	}
	
	/**
	 * If KSLFinish fails, nothing is cleared. On success, handles and streams still refer to this
	 * object through their outer reference.
	 */
	public void finish() {
		int rc = KSLNative.KSLFinish(context);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		context = null;
		theInstance = null;
	}
	
	public KSLLibInfo getLibInfo() {
		KSLLibInfo libInfo = new KSLLibInfo();
		int rc = KSLNative.KSLGetLibInfo(libInfo);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		return libInfo;
	}
	
	public byte[] createGeneCard(byte[] pubKey) {
		int[] genecard_length = { 0 };
		// first call with a null buffer only queries the required length
		int rc = KSLNative.KSLCreateGeneCard(null, pubKey, genecard_length);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		byte[] ret = new byte[genecard_length[0]];
		// The second pass gets a buffer of exactly the reported size.
		rc = KSLNative.KSLCreateGeneCard(ret, pubKey, genecard_length);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		return ret;
	}

	private final static int memoryEncryptOverheadInByte = 128;

	/**
	 * KSLMemoryEncrypt reports the real output size in len_output[0], and the buffer is returned
	 * as is only when that size fills it; otherwise a trimmed copy is returned. For example, a
	 * 10-byte input gets a 138-byte buffer, and a reported 48 yields a copy of the first 48 bytes.
	 */
	public byte[] encrypt(byte[] inBuf, int cipher_type) {
		byte[] outBuf = new byte[inBuf.length + memoryEncryptOverheadInByte];
		int[] len_output = { 0 };
		int rc = KSLNative.KSLMemoryEncrypt(outBuf, inBuf, len_output, cipher_type);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		if (outBuf.length == len_output[0]) {
			return outBuf;
		}
		else {
			byte[] result = new byte[len_output[0]];
			System.arraycopy(outBuf, 0, result, 0, len_output[0]);
			return result;
		}
	}

	/**
	 * A 200-byte input gets a 72-byte buffer. An input shorter than 128 bytes gives a negative
	 * size, and the allocation throws NegativeArraySizeException before any native call.
	 */
	public byte[] decrypt(byte[] inBuf) {
		byte[] outBuf = new byte[inBuf.length - memoryEncryptOverheadInByte];
		int[] len_output = { 0 };
		int rc = KSLNative.KSLMemoryDecrypt(outBuf, inBuf, len_output);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		if (outBuf.length == len_output[0]) {
			return outBuf;
		}
		else {
			byte[] result = new byte[len_output[0]];
			System.arraycopy(outBuf, 0, result, 0, len_output[0]);
			return result;
		}
	}
	
	public KSLInputStream openFileReadOnly(String path) {
		int[] fd = { 0 };
		int rc = KSLNative.KSLOpenFile(path, KSLNative.KSL_FLAGS_READ, fd, KSLNative.KSL_CIPHER_DEFAULT);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		return new KSLInputStream(new CryptoHandle(fd[0]));
	}
	
	public KSLRandomAccessFile openRandomAccessFileReadOnly(String path) {
		int[] fd = { 0 };
		int rc = KSLNative.KSLOpenFile(path, KSLNative.KSL_FLAGS_READ, fd, KSLNative.KSL_CIPHER_DEFAULT);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		return new KSLRandomAccessFile(new CryptoHandle(fd[0]));
	}
	
	public KSLOutputStream openFile(String path, int flags, int algorithm) {
		int[] fd = { 0 };
		int rc = KSLNative.KSLOpenFile(path, flags, fd, algorithm);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		return new KSLOutputStream(new CryptoHandle(fd[0]));
	}
	
	public KSLRandomAccessFile openRandomAccessFile(String path, int flags, int algorithm) {
		int[] fd = { 0 };
		int rc = KSLNative.KSLOpenFile(path, flags, fd, algorithm);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		return new KSLRandomAccessFile(new CryptoHandle(fd[0]));
	}
	
	/**
	 * Inner class, so each handle keeps a reference to the KSL that created it. Subclasses pick
	 * which native read and write family the handle number goes to, close and positioning are
	 * shared, and the I/O methods return the raw native code.
	 */
	public abstract class Handle {
		private int handle;
		
		public Handle(int h) {
			handle = h;
		}
		
		public int getHandle() {
			return handle;
		}
		
		public KSL getKSL() {
			return KSL.this;
		}
		
		public abstract int read(byte[] b, int[] n);
		public abstract int write(byte[] b, int[] n);
		public abstract int posRead(byte[] b, long o, int[] n);
		public abstract int posWrite(byte[] b, long o, int[] n);
		
		public int close() {
			return KSLNative.KSLClose(handle);
		}
		
		public int setPos(long offset, int from) {
			return KSLNative.KSLSetPos(handle, offset, from);
		}
		
		public int getPos(long[] o) {
			return KSLNative.KSLGetPos(handle, o);
		}
		
		public int sync() {
			return KSLNative.KSLFsync(handle);
		}
	}
	
	public class CryptoHandle extends Handle {
		public CryptoHandle(int h) {
			super(h);
		}
		
		/**
		 * Copies the handle number, so both objects address the same native file and closing
		 * either one passes that number to KSLClose.
		 */
		public CryptoHandle(Handle h) {
			super(h.handle);
		}
		
		@Override
		public int read(byte[] b, int[] n) {
			return KSLNative.KSLRead(getHandle(), b, n);
		}

		@Override
		public int write(byte[] b, int[] n) {
			return KSLNative.KSLWrite(getHandle(), b, n);
		}

		@Override
		public int posRead(byte[] b, long o, int[] n) {
			return KSLNative.KSLPosRead(getHandle(), b, o, n);
		}

		@Override
		public int posWrite(byte[] b, long o, int[] n) {
			return KSLNative.KSLPosWrite(getHandle(), b, o, n);
		}
	}
	
	public class PlainHandle extends Handle {
		public PlainHandle(int h) {
			super(h);
		}
		
		public PlainHandle(Handle h) {
			super(h.handle);
		}
		
		@Override
		public int read(byte[] b, int[] n) {
			return KSLNative.KSLReadPlain(getHandle(), b, n);
		}

		@Override
		public int write(byte[] b, int[] n) {
			return KSLNative.KSLWritePlain(getHandle(), b, n);
		}

		@Override
		public int posRead(byte[] b, long o, int[] n) {
			return KSLNative.KSLPosReadPlain(getHandle(), b, o, n);
		}

		@Override
		public int posWrite(byte[] b, long o, int[] n) {
			return KSLNative.KSLPosWritePlain(getHandle(), b, o, n);
		}		
	}
}
