/*
 * Native encoder calls, served by the "lamewrapper" library that loads when the class initializes.
 */
package com.quatevio.android.udm;

public class LameWrapper {
	static {
		System.loadLibrary("lamewrapper");
	}

	public native static void initEncoder(int numChannels, int bitrate,
			int mode, int quality, int framesize);
	public native static int encodeFile(String source, String target);
	public native static void destroyEncoder();
}
