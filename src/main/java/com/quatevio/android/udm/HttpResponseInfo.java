package com.quatevio.android.udm;

import java.net.HttpURLConnection;

/** Contains details about an HTTP reponse. */
public class HttpResponseInfo {
	/**
	 * Response body, which HelpActivity parses as a JSON object.
	 */
	public String text;
	public HttpURLConnection httpUrlConnection;
	public int responseCode;
	public String responseMessage;
}
