/*
 * Streams 16 kHz mono 16-bit linear audio to a speech-to-text service over one chunked HTTPS POST,
 * then turns the JSON reply into candidate sentences. Calls must follow this order: openConnection
 * opens the connection and requestStream on the executor and reports through its listener;
 * transmitAudioData copies piped audio into requestStream until end of stream; getResults closes
 * the request and parses the reply for a SpeechToTextListener. cancel may come at any point, and
 * the connected and cancelled flags, together with connection and requestStream, are shared
 * between executor threads and the UI thread.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// This class is used for speech recognition with IBM's Watson service.
public class WatsonRecognizer extends StreamingSpeechRecognizer {
	private static final String TAG="WatsonRecognizer";
	
	/**
	 * Both this field and requestStream are set only by a successful openConnection, and
	 * transmitAudioData, cancel and getResults all rely on them.
	 */
	private HttpsURLConnection connection;
	private DataOutputStream requestStream;
	
	// True if a connection is open.
	private boolean connected=false;
	
	// True if we've been cancelled.
	private boolean cancelled=false;
	
	public WatsonRecognizer(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void openConnection(ConnectionOpenListener listener) {
		// The background step returns its IOException, or null on success, so the outcome can be
		// handled on the UI thread.
		new AsyncTask<Void,Void,IOException>() {
			@Override
			protected IOException doInBackground(Void... args) {
				return connectInBackground(args);
			}
			
			@Override
			protected void onPostExecute(IOException e) {
				onConnectionResult(e);
			}
			
			protected IOException connectInBackground(Void... args) {
				try {
					// Asks for the US English broadband model, up to five alternative transcripts
					// per result, and smart formatting.
					String params="model=en-US_BroadbandModel";
					params += "&max_alternatives=5";
					params += "&smart_formatting=true";
					String request="https://stream.watsonplatform.net/"
							+ "speech-to-text/api/v1/recognize?"
							+ params;
					URL url=new URL(request);
					connection=(HttpsURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setReadTimeout(30000);
					connection.setConnectTimeout(30000);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					// Basic authentication header from a fixed credential string, Base64 encoded
					// with NO_WRAP so the header value carries no trailing newline.
					connection.setRequestProperty("Authorization", 
							"Basic " + android.util.Base64.encodeToString(
							"WATSON_USERNAME:WATSON_PASSWORD".
							getBytes("UTF-8"),Base64.NO_WRAP));
					// Tells the server the body is raw 16-bit linear PCM sampled at 16000 Hz on
					// one channel.
					connection.setRequestProperty("Content-Type", 
							"audio/l16;rate=16000;channels=1");
					// Chunked mode with the default chunk size lets audio be sent before its total
					// length is known.
					connection.setChunkedStreamingMode(0);
					
					requestStream=new DataOutputStream(new 
							BufferedOutputStream(
									connection.getOutputStream()));
					return null;
				}
				catch (IOException e) {
					Log.d(TAG,"Got IOException in openConnection().",e);
					return e;
				}
			}
			
			// If cancel ran while connecting, the listener is never called; a connection that
			// still opened is marked connected so that cancel, which acts only when connected,
			// actually closes it.
			protected void onConnectionResult(IOException exception) {
				if (cancelled) {
					Log.v(TAG,"Taking no action because operation was cancelled.");
					if (exception==null) {
						// We were still able to open the connection successfully,
						// so now we'll close it.
						connected=true;
						WatsonRecognizer.this.cancel();
					}
				}
				else {
					if (exception==null) {
						connected=true;
						listener.onSuccess();
					}
					else {
						connected=false;
						listener.onError(exception);
					}
				}
			}
		}.executeOnExecutor(Util.UDM_EXECUTOR, new Void[0]);
	}
	
	// This thread runs until EOF on the input stream is reached, copying
	// the audio data to the request stream.
	public void transmitAudioData(PipedOutputStream output) {
		// The pipe is joined to the caller's output stream; if that fails, nothing is sent and no
		// error reaches the caller.
		final PipedInputStream inputStream;
		try {
			inputStream=new PipedInputStream(output);
		}
		catch (IOException e) {
			Log.e(TAG,"Can't create input stream.",e);
			return;
		}
		
		Util.UDM_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				byte buffer[]=new byte[1024];
				try {
					while (true) {
						// Bytes are only buffered into requestStream here; getResults flushes
						// them.
						int count=inputStream.read(buffer,0,buffer.length);
						if (count==-1) {
							Log.v(TAG,"End of input stream.");
							return;
						}
						requestStream.write(buffer,0,count);
					}
				} catch (IOException e) {
					Log.v(TAG,"IOException when reading input stream. "
							+ Log.exceptionToString(e));
					try {
						inputStream.close();
					} catch (IOException closeException) {
					}
				}
			}
		});
	}
	
	// This function aborts any transmission in progress.
	public void cancel() {
		// The close and disconnect are done on the executor because they are network calls.
		// connected is reset and disconnect() runs even if close() throws.
		cancelled=true;
		// cancelled is set before this check so an openConnection result still pending sees it.
		if (connected) {
			Log.v(TAG,"Cancelling Watson Streaming Recognition.");
			Util.UDM_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
						requestStream.close();	
					} catch (IOException e) {
						// fall through
					} finally {
						connection.disconnect();
					}
					connected=false;
				}
			});
		}
	}
	
	public void getResults(final SpeechToTextListener listener) {
		new AsyncTask<Void,Void,HttpResponseInfo>() {
			@Override
			protected HttpResponseInfo doInBackground(Void... args) {
				return readResultsInBackground(args);
			}
			
			@Override
			protected void onPostExecute(HttpResponseInfo response) {
				handleResults(response);
			}
			
			// Closing requestStream ends the chunked body, which is what prompts the server to
			// send the final transcript.
			protected HttpResponseInfo readResultsInBackground(Void... args) {
				HttpResponseInfo response=new HttpResponseInfo();
				
				try {
					requestStream.flush();
					requestStream.close();

					InputStream inputStream;
					// For some error statuses getInputStream throws FileNotFoundException, and the
					// error stream then supplies the body so it can be logged.
					try {
						inputStream=new BufferedInputStream(
								connection.getInputStream());
					} 
					catch (FileNotFoundException e){
						// Input stream not available. Try error stream.
						inputStream=new BufferedInputStream(
								connection.getErrorStream());
					}
					Writer writer = new StringWriter();
					// The whole body is decoded as UTF-8 in 1024-character chunks into one string.
					char buffer[] = new char[1024];
					try {
						Reader reader = new BufferedReader(
								new InputStreamReader(inputStream, "UTF-8"));
						int n;
						while ((n = reader.read(buffer)) != -1) {
								writer.write(buffer, 0, n);
						}
					} 
					finally {
						inputStream.close();
					}
					response.text=writer.toString();
					response.responseCode=connection.getResponseCode();
					response.responseMessage=connection.getResponseMessage();
					response.exception=null;
				}
				catch (IOException e) {
					Log.d(TAG,"Got IOException when getting speech recognition results.",e);
					response.exception=e;
				} finally {
					// The connection is dropped on both success and failure.
					connection.disconnect();	
				}
				return response;
			}
			
			protected void handleResults(HttpResponseInfo response) {
				// The connection is finished either way, so a later cancel will do nothing.
				connected=false;
				if (response.exception!=null) {
					if (response.exception instanceof IOException) {
						listener.onNetworkError();
					}
					else {
						listener.onMiscError();
					}
				}
				else if (response.responseCode<200 || response.responseCode>299) {
					Log.e(TAG,"Unexpected transcription response code: " + response.responseCode);
					Log.e(TAG,"Transcription response message: "+ response.responseMessage);
					Log.e(TAG,"Transcription response text from server: " + response.text);
					listener.onMiscError();
				}
				else {
					Log.v(TAG,"Transcription response code: " + response.responseCode);
					Log.v(TAG,"Transcription response message: "+ response.responseMessage);
					Log.v(TAG,"Transcription response text from server: " + response.text);
					
					// The response should be a JSON object.
					JSONObject transcript_object;
					try {
						try {
							transcript_object=(JSONObject) new JSONTokener(
									response.text).nextValue();
						}
						catch (ClassCastException e) {
							Log.w(TAG,"Got ClassCastException on response from Watson: "
									+ response.text);
							listener.onNetworkError();
							return;
						}
						ArrayList<String> top_result=new ArrayList<String>();
						JSONArray results_array=transcript_object.getJSONArray("results");
						// With one result, each alternative becomes its own candidate; for
						// example, three alternatives give three strings.
						if (results_array.length()==1) {
							// A single result may hold multiple alternative transcriptions
							// of the whole phrase. Each of them is added to the "top result"
							// entry.
							JSONObject first_result=results_array.getJSONObject(0);
							JSONArray alternatives_array=first_result.getJSONArray("alternatives");
							for (int i=0; i<alternatives_array.length(); i++) {
								String sentence=alternatives_array.getJSONObject(i).
										getString("transcript").trim().
										replaceAll("%HESITATION", "");
								top_result.add(sentence);
							}
						}
						else {
							// Watson might have given us a the whole phrase split up into individual
							// commands. In that case, each entry in results_array represents a portion
							// of the phrase. We'll combine all of them and add it as one sentence
							// to "top_result".
							String result="";
							// The separator is added before the "final" check, so a skipped entry
							// still leaves a space. Zero results also land here and yield one
							// empty string.
							for (int i=0; i<results_array.length(); i++) {
								if (i>0) {
									result+=" ";
								}
								JSONObject this_entry=results_array.getJSONObject(i);
								if (!this_entry.getBoolean("final")) {
									Log.w(TAG,"Received a non-final result from Watson. I'm only " +
											"expecting final results. " + transcript_object.toString(2));
									continue;
								}
								JSONArray alternatives_array=this_entry.getJSONArray("alternatives");
								// We only care about the top choice.
								String sentence=alternatives_array.getJSONObject(0).
										getString("transcript").trim().
										replaceAll("%HESITATION", "");
								// Pieces accepted by Util.isValid with two or more characters are
								// capitalised and end with a period, so "turn on" then "lights"
								// become "Turn on. Lights."; one accepted character is appended
								// unchanged.
								if (Util.isValid(sentence) && sentence.length()>=2) {
									// This is probably a full sentence.
									sentence = sentence.substring(0, 1).toUpperCase() +
									           sentence.substring(1) + ".";
									result+=sentence;
								}
								else if (Util.isValid(sentence)) {
									result+=sentence;
								}
							}
							top_result.add(result);
						}
						
						// Warnings are only logged and do not change the outcome.
						if (transcript_object.has("warnings")) {
							Log.w(TAG,"Warnings were included with Watson's response: " +
									transcript_object.getJSONArray("warnings").toString(2));
						}
						listener.onSuccess((String []) top_result.toArray(new String[top_result.size()]));
					}
					catch (JSONException e) {
						Log.e(TAG,"Transcription Response from Watson could not be parsed: "
								+ e.getMessage() + ": " + response.text);
						listener.onMiscError();
					}
				}
			}
		}.executeOnExecutor(Util.UDM_EXECUTOR, new Void[0]);
	}
	
	@Override
	public String getType() {
		return "watson";
	}
}
