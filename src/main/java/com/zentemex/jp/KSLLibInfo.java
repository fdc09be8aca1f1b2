package com.zentemex.jp;

/**
 * Out-parameter for KSLGetLibInfo. All fields start at zero.
 */
public class KSLLibInfo {
	/* library version */
	public int KLI_version;
	/* key version */
	public int KLI_key_version;
	/* APG id */
	public int KLI_APG_ID;
	/* length of header of KSF file */
	public int KLI_KSF_header_len;

	public KSLLibInfo () {
		KLI_version = 0;
		KLI_key_version = 0;
		KLI_APG_ID = 0;
		KLI_KSF_header_len = 0;
	}
}
