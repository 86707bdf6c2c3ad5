package com.quatevio.android.udm;

public class LameWrapper {
	/**
	 * Calls to these native methods throw UnsatisfiedLinkError until their library is loaded.
	 */
	public native static void initEncoder(int numChannels, int bitrate,
			int mode, int quality, int framesize);
	public native static int encodeFile(String source, String target);
	public native static void destroyEncoder();
}
