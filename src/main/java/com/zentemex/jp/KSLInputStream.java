/*
 * Adapts a KSL.Handle to InputStream, reading one byte per native call and turning nonzero codes
 * into KSLException.
 */
package com.zentemex.jp;

import java.io.IOException;
import java.io.InputStream;

public class KSLInputStream extends InputStream {
	protected KSL.Handle handle;
	
	protected KSL getKSL() {
		return handle.getKSL();
	}

	public KSLInputStream(KSL.Handle h) {
		super();
		handle = h;
	}
	
	public KSLInputStream getPlainInputStream() {
		return new KSLInputStream(getKSL().new PlainHandle(handle));
	}
	
	public KSLInputStream getCryptoInputStream() {
		return new KSLInputStream(getKSL().new CryptoHandle(handle));
	}

	@Override
	public int read() throws IOException {
		byte[] out = new byte[1];
		int[] length = new int[1];
		int rc = handle.read(out, length);
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
		// A reported length other than 1 is treated as end of stream.
		if (length[0] != 1) {
			return -1;
		}
		// Masking keeps byte 0xFF as 255, so it is never mistaken for the -1 end marker.
		return out[0] & 0x000000FF;
	}

	@Override
	public void close() throws IOException {
		int rc = handle.close();
		if (rc != KSLNative.KSL_OK) {
			throw new KSLException(rc);
		}
	}
}
