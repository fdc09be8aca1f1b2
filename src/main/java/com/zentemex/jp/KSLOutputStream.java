/*
 * Adapts a KSL.Handle to OutputStream, writing one byte per native call; a nonzero code becomes
 * KSLException and a count other than 1 becomes IOException.
 */
package com.zentemex.jp;

import java.io.IOException;
import java.io.OutputStream;

public class KSLOutputStream extends OutputStream {
	protected KSL.Handle handle;
	
	protected KSL getKSL() {
		return handle.getKSL();
	}

	public KSLOutputStream(KSL.Handle h) {
		super();
		handle = h;
	}
	
	/**
	 * Returns a KSLOutputStream over a PlainHandle with the same handle number, so its writes go
	 * to KSLWritePlain.
	 */
	public KSLOutputStream getPlainInputStream() {
		return new KSLOutputStream(getKSL().new PlainHandle(handle));
	}
	
	public KSLOutputStream getCryptoInputStream() {
		return new KSLOutputStream(getKSL().new CryptoHandle(handle));
	}

	@Override
	public void write(int oneByte) throws IOException {
		byte[] buffer = new byte[1];
		int[] length = new int[1];
		// The cast keeps only the low 8 bits, as OutputStream.write(int) requires, so 300 is
		// written as 44.
		buffer[0] = (byte) oneByte;
		int rc = handle.write(buffer, length);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		if (length[0] != 1) {
			throw new IOException("Invalid byte count");
		}
	}

	@Override
	public void close() throws IOException {
		int rc = handle.close();
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
	}
}
