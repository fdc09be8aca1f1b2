package com.zentemex.jp;

/**
 * Random access to an encrypted file. Derived files share the same handle, so closing one closes
 * all. Every non-KSL_OK code raises KSLException.
 */
public class KSLRandomAccessFile {
	protected KSL.Handle handle;
	
	protected KSL getKSL() {
		return handle.getKSL();
	}

	public KSLRandomAccessFile(KSL.Handle h) {
		handle = h;
	}
	
	public KSLRandomAccessFile getPlainRandomAccessFile() {
		return new KSLRandomAccessFile(getKSL().new PlainHandle(handle));
	}
	
	public KSLRandomAccessFile getCryptoRandomAccessFile() {
		return new KSLRandomAccessFile(getKSL().new CryptoHandle(handle));
	}

	private static void check(int rc) {
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
	}

	/**
	 * Reads b.length bytes at the position, which moves on, and returns the count: 0 at end of file.
	 */
	public int read(byte[] b) {
		int[] length = new int[1];
		check(handle.read(b, length));
		return length[0];
	}

	public int write(byte[] b) {
		int[] length = new int[1];
		check(handle.write(b, length));
		return length[0];
	}

	/**
	 * Reads at the given offset of the data and leaves the position.
	 */
	public int posRead(byte[] b, long offset) {
		int[] length = new int[1];
		check(handle.posRead(b, offset, length));
		return length[0];
	}

	public int posWrite(byte[] b, long offset) {
		int[] length = new int[1];
		check(handle.posWrite(b, offset, length));
		return length[0];
	}

	/**
	 * from is KSLNative.KSL_SEEK_SET, KSL_SEEK_CUR or KSL_SEEK_END.
	 */
	public void setPos(long offset, int from) {
		check(handle.setPos(offset, from));
	}

	public long getPos() {
		long[] offset = new long[1];
		check(handle.getPos(offset));
		return offset[0];
	}

	public void sync() {
		check(handle.sync());
	}

	public void close() {
		check(handle.close());
	}
}
