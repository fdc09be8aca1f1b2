package com.zentemex.jp;

/**
 * Out-parameter for KSLGetFileInfo. Both fields start at zero.
 */
public class KSLFileInfo {
	/* file length */
	public long KFI_filelen;
	/* data cipher type */
	public int KFI_data_cipher;
	
	public KSLFileInfo () {
		KFI_filelen = 0;
		KFI_data_cipher = 0;
	}
}
