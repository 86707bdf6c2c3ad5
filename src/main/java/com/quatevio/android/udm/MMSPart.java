package com.quatevio.android.udm;

/*
 * This is for a single part in an MMS message.
 */

public class MMSPart {
	/**
	 * Name and MimeType start empty. Data stays null until assigned.
	 */
	public String Name = "";
	public String MimeType = "";
	public byte[] Data;
}
