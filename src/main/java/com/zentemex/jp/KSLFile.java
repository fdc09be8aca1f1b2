/*
 * Gives a return-code style alternative to KSL: the static methods forward straight to KSLNative,
 * and each instance holds one native file handle, with -1 meaning none is open. Instance methods
 * return KSL_ERR (1) while no handle is held instead of calling native code.
 */
package com.zentemex.jp;

public class KSLFile {
	/**
	 * -1 marks no open file; it is replaced only by a successful openFile and restored by close.
	 */
	private int handle = -1;
	
	public static int init(Object context) {
		return KSLNative.KSLInit(context);
	}
	
	public static int finish(Object context) {
		return KSLNative.KSLFinish(context);
	}
	
	public static int getLibInfo(KSLLibInfo info) {
		return KSLNative.KSLGetLibInfo(info);
	}
	
	public static int createGeneCard(byte[] geneCard, byte[] pubKey, int[] length) {
		return KSLNative.KSLCreateGeneCard(geneCard, pubKey, length);
	}
	
	public static int memoryEncrypt(byte[] outputBuffer, byte[] inputBuffer, int[] outputLength, int type) {
		return KSLNative.KSLMemoryEncrypt(outputBuffer, inputBuffer, outputLength, type);
	}
	
	public static int memoryDecrypt(byte[] outputBuffer, byte[] inputBuffer, int[] outputLength) {
		return KSLNative.KSLMemoryDecrypt(outputBuffer, inputBuffer, outputLength);
	}


	/**
	 * The handle is stored only when KSLOpenFile returns KSL_OK; on failure the previous value
	 * stays and the error code is returned.
	 */
	public int openFile(String filename, int flags, int algorithm) {
		int [] handleArray = { 0 };
		int err = KSLNative.KSLOpenFile(filename, flags, handleArray, algorithm);
		if (err == KSLNative.KSL_OK) {
			handle = handleArray[0];
		}
		return err;
	}
	
	public int getFileInfo(KSLFileInfo info) {
		// Each guard returns KSL_ERR, the same code as a general native error, so the code alone
		// does not tell a closed file from a native failure.
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLGetFileInfo(handle, info);
	}
	
	public int read(byte[] buf, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLRead(handle, buf, length);
	}
	
	public int readPlain(byte[] buf, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLReadPlain(handle, buf, length);
	}
	
	public int write(byte[] buf, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLWrite(handle, buf, length);
	}
	
	public int writePlain(byte[] buf, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLWritePlain(handle, buf, length);
	}
	
	public int setPos(long offset, int whence) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLSetPos(handle, offset, whence);
	}
	
	public int getPos(long [] offset) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLGetPos(handle, offset);
	}
	
	public int fsync() {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLFsync(handle);
	}
	
	/**
	 * The handle goes back to -1 whatever KSLClose returns, so a second close returns KSL_ERR
	 * without reaching native code.
	 */
	public int close() {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else {
			int err = KSLNative.KSLClose(handle);
			handle = -1;
			return err;
		}
	}
	
	public int posRead(byte[] buf, long pread_pos, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLPosRead(handle, buf, pread_pos, length);
	}
	
	public int posReadPlain(byte[] buf, long pread_pos, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLPosReadPlain(handle, buf, pread_pos, length);
	}
	
	public int posWrite(byte[] buf, long pwrite_pos, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLPosWrite(handle, buf, pwrite_pos, length);
	}
	
	public int posWritePlain(byte[] buf, long pwrite_pos, int [] length) {
		if (handle == -1)
			return KSLNative.KSL_ERR;
		else
			return KSLNative.KSLPosWritePlain(handle, buf, pwrite_pos, length);
	}
}
