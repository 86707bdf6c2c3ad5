/*
 * Shows the help and support screen: it fills in the installed version name, wires each entry to a
 * web page or another activity, and hides the beta-info rows. A long press on the current-version
 * row opens a text prompt whose trimmed input goes to processCode. A few fixed codes act locally:
 * clearing purchases, redeeming referral credits and posting a feedback notification. Any other
 * code is posted to a server on a background executor, and a success reply opens showSkuDialog on
 * the UI thread, where the picked SKU is recorded as a purchase override.
 */
package com.quatevio.android.udm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HelpActivity extends UdmActivity {
	public static final String TAG = "HelpActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceData) {
		super.onCreate(savedInstanceData);
		setContentView(R.layout.help);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setTitle(R.string.help_and_support);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		GooglePlayInterface.refreshStatus(this);
		
		try {
			// Flag 0 asks for no extra package details, since only versionName is used; a lookup
			// failure for this app's own package is only logged.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			((TextView) findViewById(R.id.help_version_number)).setText(
					packageInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.wtf(TAG, "Can't get my package info.");
		}
		
		// Both beta rows are hidden unconditionally.
		findViewById(R.id.help_beta_info).setVisibility(View.GONE);
		findViewById(R.id.help_beta_separator).setVisibility(View.GONE);
		
		findViewById(R.id.help_customer_support).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(
							"http://app.example/help"));
					startActivity(i);			    				
				}});
		
		findViewById(R.id.help_beta_info).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Util.showBetaInfoDialog(HelpActivity.this, _prefs);
					}
				});
		
		findViewById(R.id.help_voice_command_reference).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(
								"http://app.example/voice"));
						startActivity(i);			    				
					}});
		findViewById(R.id.help_speech_rec_troubleshooting).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(
								"http://app.example/speech"));
						startActivity(i);			    				
					}});
		
		findViewById(R.id.help_upload_log).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent in = new Intent(HelpActivity.this,
								UploadLog.class);
						startActivity(in);			    				
					}});
		
		findViewById(R.id.help_run_assistant).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Unlike the other entries, running the assistant also closes this screen,
						// so Back from the assistant does not return to help.
						Intent in = new Intent(HelpActivity.this,
								AssistantWelcome.class);
						startActivity(in);	
						finish();
					}});
    	
		findViewById(R.id.help_current_version).setOnLongClickListener(
				new View.OnLongClickListener() {
			  @Override
			  public boolean onLongClick(View v) {
				    // The code prompt is reachable only through a long press, and returning true
				    // marks the press as consumed so no normal click follows.
				    final EditText input =
				    		new EditText(HelpActivity.this);
				    input.setInputType(InputType.TYPE_CLASS_TEXT);

				    AlertDialog.Builder alert =
				    		new AlertDialog.Builder(HelpActivity.this);
				    alert.setView(input);
				    alert.setTitle(R.string.enter_code_);
				    alert.setNegativeButton(R.string.Cancel, null);
				    // Cancel has no listener and just closes the dialog; OK trims surrounding
				    // whitespace before matching, so " feedback " behaves like "feedback".
				    alert.setPositiveButton(R.string.ok,
				    		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								processCode(input.getText()
										.toString().trim());
							}});
				    alert.show();
				return true;
			}});

		findViewById(R.id.help_whats_new).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent in = new Intent(HelpActivity.this,
								WhatsNew.class);
						startActivity(in);
					}});
		
		findViewById(R.id.help_privacy_policy).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(
								"http://app.example/privacy"));
						startActivity(i);			    				
					}});
		
	}
	
	/** Figures out what to do with a code that was entered. */
	private void processCode(String code) {
		if (code.equals("crash")) {
			int blah = 1 / 0; // should cause a crash
		}
		else if (code.equals("clear purchases")) {
			AddOns.clearPurchases(this);
		}
		else if (code.equals("clear credits") ||
				code.equals("redeem credits")) {
			// Both credit codes take the same path, and without a stored google_account preference
			// no rewards request is made.
			if (!_prefs.contains("google_account")) {
				Util.showToast(this, "No google account.");
				return;
			}
			// loadRewards is asynchronous; the balance is read in its callback and, if positive,
			// redeemed in full, e.g. a balance of 5 redeems 5 and toasts "Redeemed 5 credits."; an
			// error is only logged.
			Branch.getInstance().loadRewards(new Branch.BranchReferralStateChangedListener() {
				@Override
				public void onStateChanged(boolean changed, BranchError error) {
					if (error != null) {
						Log.e(TAG, "Can't load rewards. " +
								error.getMessage());
					}
					else {
						int credits = Branch.getInstance().getCredits();
						if (credits > 0) {
							Branch.getInstance().redeemRewards(credits);
							Util.showToast(HelpActivity.this, "Redeemed " +
									credits + " credits.");
						}
						else {
							Util.showToast(HelpActivity.this, "Nothing to redeem.");
						}
					}
				}});
		}
		else if (code.equals("feedback")) {
			Util.showFeedbackNotification();
		}
		else {
			// The network request runs on UDM_EXECUTOR rather than the UI thread, and every UI
			// step it triggers is posted back with runOnUiThread.
			Util.UDM_EXECUTOR.execute(
					new Runnable() {
						public void run() {
							HashMap<String,String> vals =
								new HashMap<String,String>();
							vals.put("code", code);
							try {
								HttpResponseInfo response = Util.httpsPost(
										"https://www.app.example/app_to_server/process_code.plp",
										vals, null, null);
								JSONTokener tokener = new JSONTokener(response.text);
								JSONObject json = (JSONObject) tokener.nextValue();
								// getBoolean throws JSONException if the reply lacks a success
								// field, which the catch below reports; a false value ends without
								// any dialog.
								boolean success = json.getBoolean("success");
								if (success) {
									HelpActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											showSkuDialog();
										}});
								}
							}
							catch (final IOException e) {
								// The exception is declared final so this Runnable can read its
								// message on the UI thread; the worker then returns.
								HelpActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										Util.simpleDialog(HelpActivity.this, "IOException",
												e.getMessage());
									}});
								return;
							}
							catch (final JSONException e) {
								HelpActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										Util.simpleDialog(HelpActivity.this, "JSONException",
												e.getMessage());
									}});
								return;
							}
						}});
		}
	}
	
	/** Lets the user choose a SKU to override as purchased. */
	private void showSkuDialog() {
		// The list opens with the first SKU checked, but nothing is recorded until an item is
		// tapped; each tap records that SKU and dismisses the dialog, and Cancel records nothing.
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(
					AddOns.SKU_LIST,
					0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AddOns.recordPurchaseOverride(
								AddOns.SKU_LIST[which]);
						dialog.dismiss();
					}})
			.setNegativeButton(R.string.Cancel, null)
			.show();
	}
	
	@Override
	protected void onSpeechRecognizerConnected() {
		// Once speech recognition is ready, the screen orientation is unlocked.
		unlockScreenOrientation();
	}

	/**
	 * Recognizer errors are ignored on this screen.
	 */
	@Override
	protected void onSpeechRecognizerError(String str) {
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow, enabled in onCreate, simply closes this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
