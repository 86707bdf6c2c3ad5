/*
 * Runs a short feedback flow made of dialogs. onCreate cancels the feedback notification and shows
 * a three-button dialog. "Don't show again" sets stop_feedback_query and ends the flow. The
 * negative answer leads to showBiggestIssueDialog and then showSiteHelpDialog. The positive answer
 * leads to showReviewDialog, which can open the app's store listing. Every button and cancel path
 * records a milestone and finishes the activity, except the two answers that move on to the next
 * dialog. stop_feedback_query is set when the user opts out, submits an issue, or accepts the web
 * or store link.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/** This activity shows a popup window that asks the user what they think of the app.
 *  If they think it is great, they are asked to go to the Android market to write a review.
 *  If they respond with something less than great, they are then asked which aspect of the
 *  app they think needs the most work.
 *
 */
public class Feedback extends Activity {
    /**
     * Default shared preferences, used only to write the stop_feedback_query flag.
     */
    private SharedPreferences preferences;

    /**
     * The feedback notification must be posted with this same ID for the cancel in onCreate to
     * remove it.
     */
    public static final int NOTIF_ID = 348291;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.init(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Util.recordMilestone(this, "Feedback: 1 Start Activity", null, null, null, null);

        // Cancel the feedback notification.
        NotificationManager mNotificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification once the user has opened the flow, so it does not stay in the
        // shade.
        mNotificationManager.cancel(Feedback.NOTIF_ID);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the AlertDialog becomes its container through setView.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.feedback_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Util.recordMilestone(Feedback.this, "Feedback: 1 Cancelled", null, null, null, null);
                finish();
            }
        }).create();

        final AlertDialog d = dialog;
        // We add click listeners for when the user chooses an option. This is done AFTER the "create", because
        // it allows us to dismiss the AlertDialog when an option is selected.
        view.findViewById(R.id.feedback_dialog_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.recordMilestone(Feedback.this, "Feedback: 1 Dont Show Again", null, null, null, null);
                // The dialog is dismissed before the activity finishes. apply() writes the
                // preference in the background without blocking the click.
                d.dismiss();
                preferences.edit().putBoolean("stop_feedback_query", true).apply();
                finish();
            }
        });
        // The middle button is the negative answer; it moves on to the issue survey instead of
        // finishing.
        view.findViewById(R.id.feedback_dialog_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.recordMilestone(Feedback.this, "Feedback: 1 Response Negative", null, null, null, null);
                d.dismiss();
                showBiggestIssueDialog();
            }
        });
        view.findViewById(R.id.feedback_dialog_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.recordMilestone(Feedback.this, "Feedback: 1 Response Positive", null, null, null, null);
                d.dismiss();
                showReviewDialog();
            }
        });

        // The view is attached after create(), with its listeners already wired to the built
        // dialog.
        dialog.setView(view);
        dialog.show();
    }

    /** Call this to show a new dialog that asks the user which aspect of the app was the biggest
     * disappointment.
     *
     */
    private void showBiggestIssueDialog() {
        Log.i("Feedback", "Showing dialog asking for biggest issue.");
        // AtomicInteger gives the anonymous click listener a mutable holder. It starts at 6,
        // matching the item preselected below, so pressing OK without tapping anything submits
        // item 6.
        final AtomicInteger selectedIndex = new AtomicInteger(6);
        // Selected index is zero-based.

        new AlertDialog.Builder(this).setTitle(R.string.which_is_biggest_issue)
                .setSingleChoiceItems(getResources().getStringArray(R.array.app_issues), 6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex.set(which);
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Codes are indexed by the same position as the items in app_issues. For
                        // example, tapping the third item (which = 2) records app_issue_codes[2],
                        // so both arrays must have the same order and at least the same length.
                        String actions[]= getResources().getStringArray(R.array.app_issue_codes);
                        String issue = actions[selectedIndex.get()];
                        Log.i("Feedback","User selected issue code: "+issue);
                        Util.recordMilestone(Feedback.this, "Feedback: N I "+issue, null, null, null, null);
                        // Set as soon as an issue is submitted, so the user is not asked again
                        // even if they then decline the support site.
                        preferences.edit().putBoolean("stop_feedback_query", true).apply();
                        dialog.dismiss();
                        showSiteHelpDialog();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Util.recordMilestone(Feedback.this, "Feedback: N I Cancelled", null, null, null, null);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Both Cancel and Back record the same milestone and end the activity without
                    // setting the flag.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Called if the user presses the Back button to leave the dialog.
                        Util.recordMilestone(Feedback.this, "Feedback: N I Cancelled", null, null, null, null);
                        finish();
                    }
                }).show();
    }


    /** Call this to show a dialog that asks the user if they want to visit the web site for support.
     *
     */
    private void showSiteHelpDialog() {
        // Reuses the feedback_dialog layout. It changes the prompt and the left and right labels
        // and hides the middle button, which leaves a two-choice dialog.
        ViewGroup view = (ViewGroup)getLayoutInflater().inflate(R.layout.feedback_dialog, null);
        ((TextView)view.findViewById(R.id.feedback_dialog_prompt)).setText(R.string.visit_web_site_for_support);
        ((TextView)view.findViewById(R.id.feedback_dialog_left)).setText(R.string.no_thanks);
        ((TextView)view.findViewById(R.id.feedback_dialog_right)).setText(R.string.ok_sure);
        view.findViewById(R.id.feedback_dialog_middle).setVisibility(View.GONE);
        // Declared final because the button listeners below dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Util.recordMilestone(Feedback.this, "Feedback: N Cancelled", null, null, null, null);
                finish();
            }
        }).create();
        view.findViewById(R.id.feedback_dialog_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "No Thanks" leaves the preference alone; the flag was already set when the issue
                // was submitted.
                Util.recordMilestone(Feedback.this, "Feedback: N No Thanks", null, null, null, null);
                dialog.dismiss();
                finish();
            }
        });
        view.findViewById(R.id.feedback_dialog_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.recordMilestone(Feedback.this, "Feedback: N Ok Sure", null, null, null, null);
                dialog.dismiss();
                // ACTION_VIEW with a web URI is handled by whatever browser the system resolves.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://app-support.example/help"));
                startActivity(i);
                preferences.edit().putBoolean("stop_feedback_query", true).apply();
                finish();
            }
        });
        dialog.setView(view);
        dialog.show();
    }

    /** Call this to show a dialog that asks the user if they will review the app.
     *
     */
    private void showReviewDialog() {
        // Same two-choice reuse of feedback_dialog as the support prompt, with the review wording.
        ViewGroup view = (ViewGroup)getLayoutInflater().inflate(R.layout.feedback_dialog, null);
        ((TextView)view.findViewById(R.id.feedback_dialog_prompt)).setText(R.string.how_about_feedback);
        ((TextView)view.findViewById(R.id.feedback_dialog_left)).setText(R.string.no_thanks);
        ((TextView)view.findViewById(R.id.feedback_dialog_right)).setText(R.string.ok_sure);
        view.findViewById(R.id.feedback_dialog_middle).setVisibility(View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Util.recordMilestone(Feedback.this, "Feedback: P Cancelled", null, null, null, null);
                finish();
            }
        }).create();
        view.findViewById(R.id.feedback_dialog_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike accepting, this path does not set stop_feedback_query.
                Util.recordMilestone(Feedback.this, "Feedback: P No Thanks", null, null, null, null);
                dialog.dismiss();
                finish();
            }
        });
        view.findViewById(R.id.feedback_dialog_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.recordMilestone(Feedback.this, "Feedback: P Ok Sure", null, null, null, null);
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The market URI is built from getPackageName(), so it points at this app's own
                // listing in the store app.
                i.setData(Uri.parse("market://details?id="+getPackageName()));
                startActivity(i);
                // The flag is set only after the store listing has been launched.
                preferences.edit().putBoolean("stop_feedback_query", true).apply();
                finish();
            }
        });
        dialog.setView(view);
        dialog.show();
    }
}
