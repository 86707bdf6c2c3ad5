/*
 * Collects the install id, app version, every shared preference and every row of the log_data
 * table into one JSON object, gzips it and posts it to the log server as a multipart form file,
 * then shows either the file number the server returns or a failure message. A button click runs
 * startUpload, which shows a progress dialog and starts a background task to build and send the
 * upload. The result returns on the UI thread to showUploadResult, which hides the dialog and
 * updates statusView and uploadButton, both looked up in onCreate.
 */
package com.quatevio.android.udm;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// This activity uploads the contents of the log_data table to the
// server, as a compressed JSON file. It then displays the file number
// returned from the server.

public class UploadLog extends UdmActivity {
    public static final String TAG="UploadLog";
    private TextView statusView;
    /**
     * Hidden after a successful upload, so the screen no longer offers to send the same log again.
     */
    private Button uploadButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.upload_log);
    	
    	ActionBar bar=getActionBar();
    	if (bar!=null) {
    		bar.setTitle(R.string.upload_usage);
    		bar.setDisplayHomeAsUpEnabled(true);
    	}
    	statusView=(TextView) findViewById(R.id.upload_log_msg);
    	uploadButton=(Button) findViewById(R.id.upload_log_upload_button);
    	
    	// Set up listeners for our buttons
    	findViewById(R.id.upload_log_upload_button).setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					startUpload();
    				}
    			});
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Handle action bar "Up" button
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
    /**
     * Every caught failure in the background work turns into a null result, which showUploadResult
     * shows as the failure message, so the progress dialog shown here is hidden on those paths
     * too.
     */
    private void startUpload() {
    	Log.v(TAG,"Starting log file upload.");
    	showBasicProgressDialog(getString(R.string.uploading_file));
    	new AsyncTask<Void,Integer,HttpResponseInfo>() {
			@Override
			protected HttpResponseInfo doInBackground(Void... args) {
				try {
					JSONObject json_obj;
					
					// Start by constructing the log info JSON object
					json_obj=new JSONObject();
					// Defaults to 0 when no install_id preference has been stored.
					json_obj.put("install_id", _prefs.
							getLong("install_id", 0));
					try {
						PackageInfo info=getPackageManager()
								.getPackageInfo(getPackageName(), 0);
						json_obj.put("version_name",info.versionName);
						json_obj.put("version_code",info.versionCode);
					} catch (PackageManager.NameNotFoundException e) {
						Log.wtf(TAG,"Got NameNotFoundException when "
								+ "getting package info.",e);
						// Returning null skips the upload entirely.
						return null;
					}
					
					// Add the preference data to its own object.
					JSONObject prefs_obj=new JSONObject();
					Map<String,?> prefs=_prefs.getAll();
					// The keys are copied into a TreeSet so they are visited in sorted order, and
					// every value is stored as its toString() text.
					SortedSet<String> keys = new TreeSet<String>(prefs.keySet());
					for (String key: keys) {
						prefs_obj.put(key, prefs.get(key).toString());
					}
					// The API level is stored as a string, matching the preference values beside
					// it.
					prefs_obj.put("android_api_level", 
							new Integer(Build.VERSION.SDK_INT).toString());
					prefs_obj.put("android_version", Build.VERSION.RELEASE);
					
					// Add the data from the logs, as a list of insert
					// statements.
					JSONArray data_array=new JSONArray();
					// Rows come out oldest first, so the batched statements below stay in
					// chronological order.
					Cursor c=Util.db().rawQuery("select timestamp, priority, "
							+ "tag, message from log_data order by "
							+ "timestamp asc", null);
					// Stays null when the table is empty, and log_data is then sent as an empty
					// array.
					StringBuilder query=null;
					while (c.moveToNext()) {
						// Each insert statement holds at most 100 rows.
						if (c.getPosition()%100==0) {
							if (query!=null && query.length()>0) {
								data_array.put(query.toString());
							}
							query=new StringBuilder(1024);
							query.append("insert into activity_log_entries "
							   + "(log_id,timestamp,level,tag,message) values ");
						}
					    else { 
					    	// subsequent rows in the statement
					    	query.append(",");
					    }
						// Every row's log_id value is the literal text LOG_ID; timestamp and
						// priority follow as unquoted numbers.
						query.append("(LOG_ID,");
						query.append(c.getLong(0));
						query.append(",");
						query.append(c.getInt(1));
						query.append(",");
						query.append("'");
						String t=c.getString(2);
						// Backslashes are doubled before quotes get a backslash, because the
						// reverse order would double the backslash just added; for example, a'b\c
						// becomes a\'b\\c.
						t=t.replaceAll(Pattern.quote("\\"), "\\\\\\\\");
						t=t.replaceAll("'", "\\\\'");
						query.append(t);
						query.append("',");
						
						query.append("'");
						t=c.getString(3);
						t=t.replaceAll(Pattern.quote("\\"), "\\\\\\\\");
						t=t.replaceAll("'", "\\\\'");
						query.append(t);
						query.append("')");
					}
					c.close();
					if (query!=null && query.length()>0) {
						// Remaining data at the end.
						data_array.put(query.toString());
					}
					
					// Combine everything into the top-level JSON object
					JSONObject top_obj=new JSONObject();
					top_obj.put("log_info", json_obj);
					top_obj.put("prefs_info", prefs_obj);
					top_obj.put("log_data", data_array);

					// Uses the platform default charset to turn the JSON text into bytes.
					byte file_bytes[]=top_obj.toString().getBytes();
					
					// Now compress the file for transmission
					ByteArrayOutputStream output_stream=
							new ByteArrayOutputStream();
					GZIPOutputStream gzip_stream=new GZIPOutputStream(
							new BufferedOutputStream(output_stream));
					gzip_stream.write(file_bytes);
					// Closing writes the gzip trailer and flushes the BufferedOutputStream;
					// without it toByteArray below would return a truncated archive.
					gzip_stream.close();
					
					// Set up our connection to the server, with a fifteen
					// minute timeout.
					OkHttpClient client=new OkHttpClient.Builder()
							.connectTimeout(15, TimeUnit.MINUTES)
							.readTimeout(15, TimeUnit.MINUTES)
							.writeTimeout(15, TimeUnit.MINUTES)
							.build();
					// The archive is sent as form field "log" with file name log.txt and type
					// application/x-gzip.
					MultipartBody request_body=new MultipartBody.Builder()
					  .setType(MultipartBody.FORM)
					  .addFormDataPart("log","log.txt",RequestBody.create(
							    MediaType.parse("application/x-gzip"),
							    output_stream.toByteArray()))
					  .build();
					Request request=new Request.Builder()
						.url("https://www.logserver.example/app_to_server/handle_log.plp")
						.post(request_body)
						.build();
					// A blocking call, which is acceptable here because it runs on the background
					// thread.
					Response response=client.newCall(request).execute();
					
					HttpResponseInfo response_info=new HttpResponseInfo();
					// The body is read in full as a string so showUploadResult can parse it on the
					// UI thread.
					response_info.text=response.body().string();
					response_info.responseCode=response.code();
					response_info.responseMessage=response.message();
					
					return response_info;
				}
				catch (JSONException e) {
					Log.e(TAG,"Got JSONException when generating upload object.",e);
					return null;
				} catch (IOException e) {
					Log.d(TAG,"Got IOException when trying to upload log file. "
									+ Log.exceptionToString(e));
					return null;
				}
			}			
			
			@Override
			protected void onPostExecute(HttpResponseInfo response) {
				showUploadResult(response);
			}
			
			// The HTTP status code is not checked here; the body alone decides. It must parse to a
			// JSON object with a true "success" flag and an integer "file_number", and a
			// non-object value, a missing key or a false flag all show the failure text.
			protected void showUploadResult(HttpResponseInfo response) {
	    		hideBasicProgressDialog();
				if (response==null) {
					statusView.setText(R.string.upload_log_failure);
				}
				else {
					try {
						JSONObject response_obj=(JSONObject) new JSONTokener(
								response.text).nextValue();
						if (response_obj.getBoolean("success")) {
							int file_number=response_obj.getInt("file_number");
							statusView.setText(
									getString(R.string.upload_log_msg_2)
									+ " " + file_number);
							uploadButton.setVisibility(View.GONE);
						}
						else {
							Log.v(TAG,"Error Response from server: "
								+ response.text);	
							statusView.setText(R.string.upload_log_failure);
						}
					}
					catch (JSONException e) {
						Log.e(TAG,"Got JSONException when parsing upload "
								+ "response: '" + response.text + "'",e);
						statusView.setText(R.string.upload_log_failure);
					}
					catch (ClassCastException e) {
						Log.e(TAG,"Got ClassCastException when parsing upload "
								+ "response: '" + response.text + "'",e);
						statusView.setText(R.string.upload_log_failure);
					}
				}
			}
    	}.executeOnExecutor(Util.UDM_EXECUTOR, new Void[] {});
    }
    
    /******************************************
     * GUI Notifications
     ******************************************/
    
    @Override
    protected void onSpeechRecognizerConnected() {
    }
    
    @Override
    protected void onSpeechRecognizerError(String error_str) {
    }
}
