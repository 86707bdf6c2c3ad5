/*
 * Shows the in-app add-ons as a list of rows with title, optional description and a price or
 * status, plus footer rows that open the referral screen and, until a reward has been applied,
 * redeem past rewards. onActivityCreated caches the activity, list and empty items list and adds
 * the footers. onResume then calls refreshData, which rebuilds the rows and adapter from AddOns,
 * so onActivityCreated must have run first. The redeem path runs the account picker,
 * onActivityResult, a Branch login and checkCredits in turn, and each step can show or hide the
 * one shared progressDialog.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/** This contains the fragment for showing the list of add-ons */
public class AddOnsListFragment extends ListFragment {

    /**
     * Root view from getView(), kept only to look up the ListView in onActivityCreated.
     */
    private ViewGroup view_group;

    /**
     * The inflated layout must contain a view with id android.R.id.list, since ListFragment and
     * onActivityCreated both look it up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for the fragment
        return inflater.inflate(R.layout.add_ons_list, container, false);
    }

    /**
     * Set in onActivityCreated and used later by refreshData, the dialogs and the async callbacks,
     * so none of them may run before that method.
     */
    Activity activity; // The currently selected activity
    ListView listView; // The ListView being managed by the activity
    SimpleAdapter adapter; // The adapter being used by the ListView

    // Add-on packages whose descriptions are not shown in the list.
    final static private String addOnPackages[] = {"com.quatevio.android.udm.addons.facebook",
                                                   "com.quatevio.android.udm.addons.whatsapp",
                                                   "com.quatevio.android.udm.addons.hangouts"};

    // This will be an ArrayList of HashMaps. The key for the hashmap is "item" and the
    // data is always an InAppItem.
    ArrayList<HashMap<String, InAppItem>> items;

    /**
     * Footers are added here once per view creation, while the rows are rebuilt on every resume;
     * refreshData never adds or removes footers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String tag = "AddOnsListFragment";
        Log.i(tag,"Viewing the list of add-ons.");
        activity = getActivity();
        view_group = (ViewGroup) getView();
        listView = (ListView)view_group.findViewById(android.R.id.list);
        // Created here rather than at declaration; onResume's refreshData clears and refills it,
        // and in the fragment lifecycle onResume comes after this method.
        items = new ArrayList<HashMap<String, InAppItem>>();
        if (activity.getActionBar() != null)
            activity.getActionBar().setTitle(R.string.add_ons_licensing);

        // Let the activity know that this is the current fragment.
        if (activity instanceof PrefsActivity)
            ((PrefsActivity)activity).setCurrentFragment(this);

        LayoutInflater inflater = activity.getLayoutInflater();

        // This inserts a "learn about referrals" button after the list of add-ons.
        final ViewGroup currencyLayout = (ViewGroup) inflater.inflate(R.layout.add_ons_row, null);
        // Hiding description and price leaves a title-only row that reuses the add-on row layout
        // and styling.
        currencyLayout.findViewById(R.id.add_ons_row_description).setVisibility(View.GONE);
        currencyLayout.findViewById(R.id.add_ons_row_price).setVisibility(View.GONE);
        ((TextView)currencyLayout.findViewById(R.id.add_ons_row_title)).setText(R.string.Learn_how_to_get_free);
        currencyLayout.setBackgroundResource(R.drawable.transparent_ripple_button);
        currencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, Referral.class);
                startActivity(i);
            }
        });
        // Footer views follow the adapter rows; the adapter itself is attached later, in
        // refreshData.
        listView.addFooterView(currencyLayout);
        
        // Unless a reward has already been given, offer a button for redeeming past rewards.
        // Tapping it asks the user to pick a Google account.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // 4 is the value checkCredits writes once credits are confirmed, so after a successful
        // redeem this button is left out the next time the view is created; a footer already added
        // stays until then.
        if (prefs.getInt("reward_state", 0) != 4) {
            final ViewGroup currencyLayout2 = (ViewGroup) inflater.inflate(R.layout.add_ons_row, null);
            currencyLayout2.findViewById(R.id.add_ons_row_description).setVisibility(View.GONE);
            currencyLayout2.findViewById(R.id.add_ons_row_price).setVisibility(View.GONE);
            ((TextView) currencyLayout2.findViewById(R.id.add_ons_row_title)).setText(R.string.redeem_past_rewards);
            currencyLayout2.setBackgroundResource(R.drawable.transparent_ripple_button);

            currencyLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker is limited to the "com.google" account type and uses the
                    // reward-account prompt text; the chosen name comes back in the "authAccount"
                    // extra that onActivityResult reads.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            false, getString(R.string.select_google_reward_account), null, null, null);
                    // newChooseAccountIntent() can return null. In such a case, we stop the processing.
                    if (intent == null) {
                        Log.e("AddOnsListFragment","AccountPicker.newChooseAccountIntent() returned null.");
                        return;
                    }

                    SpeechRecognizerService._disableButtonBarOneTime = true;

                    // 5002 must match the request code checked in onActivityResult; calling the
                    // fragment's own startActivityForResult routes the result back to this
                    // fragment.
                    startActivityForResult(intent, 5002);
                }
            });
            listView.addFooterView(currencyLayout2);
        }
    }

    /**
     * Only a 5002 result with RESULT_OK and an "authAccount" extra is acted on; a cancelled picker
     * or any other request is just logged.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        String tag = "AddOnsListFragment";
        Log.v(tag,"onActivityResult(): requestCode: " + request + "; resultCode: " + result +
                "; Intent: " + Log.intentToString(data,2));

        // If we get a result from the AccountPicker, then the user selected a Google account.
        if (request == 5002 && result == Activity.RESULT_OK) {
            if (data.hasExtra("authAccount")) {
                final String authAccount = data.getStringExtra("authAccount");
                // Saved under "google_account" so checkCredits can send it to the server later,
                // falling back to "unknown" if it is absent.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("google_account", authAccount).apply();
                // Shown before the async login; every later outcome, the login error below or any
                // of the three branches in checkCredits, hides it again.
                showBasicProgressDialog(getString(R.string.processing));
                Util.branchLogin(activity, true, new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        if (error != null) {
                            hideBasicProgressDialog();
                            Util.simpleDialog(activity, null, getString(R.string.cant_do_this_now) +
                                    " " + error.getMessage());
                        }
                        else {
                            Log.i("AddOnsListFragment","User has logged into Google account " + authAccount);
                            // Credits are loaded only after the Branch login succeeds, so the
                            // reward lookup applies to the account just chosen.
                            checkCredits();
                        }
                    }
                });
            }
        }

    }

    /**
     * Rebuilding on each resume re-reads purchase state and price from AddOns, for example after
     * returning from AddOnDetail.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    /** Updates the screen with the latest data. */
    public void refreshData() {
        // Rows follow the order of AddOns.SKU_LIST, and that index is what onListItemClick uses to
        // look up the tapped item.
        items.clear();

        for (String sku : AddOns.SKU_LIST) {
            InAppItem item = new InAppItem();
            item.sku= sku;
            item.title= AddOns.getTitle(activity,sku);
            item.description= AddOns.getShortDescription(activity,sku);
            item.long_description= AddOns.getLongDescription(activity,sku);
            item.price= AddOns.getPrice(sku);
            // Price and purchase state are captured when the list is refreshed, while the license
            // state is read again each time a row is bound.
            item.is_purchased= AddOns.isPurchased(sku);
            HashMap<String,InAppItem> map= new HashMap<String, InAppItem>();
            map.put("item",item);
            items.add(map);
        }

        final ArrayList<String> addOnSkus= new ArrayList<String>(Arrays.asList(addOnPackages));

        // Each row map holds one key, "item", bound to the row's top-level view; because the value
        // is an InAppItem rather than text, the ViewBinder below does all of the binding.
        adapter= new SimpleAdapter(activity,
                items,
                R.layout.add_ons_row,
                new String[] {"item"},
                new int[] {R.id.add_ons_row_top_level});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                InAppItem row = (InAppItem)data;

                // Title
                TextView tv = (TextView)view.findViewById(R.id.add_ons_row_title);
                tv.setText(row.title);

                // The description is hidden for the listed packages and otherwise set visible
                // again, because a recycled row view may still be hidden from an earlier binding.
                tv= (TextView)view.findViewById(R.id.add_ons_row_description);
                // For these products, we don't show the description.

                if (addOnSkus.contains(row.sku))
                    tv.setVisibility(View.GONE);
                else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(row.description);
                }

                // Now do the price
                tv= (TextView)view.findViewById(R.id.add_ons_row_price);
                // With license state 1, only the license SKU shows its price and every other
                // add-on shows the free-during-trial text whatever its purchase state; otherwise
                // an unpurchased item shows its price and a purchased one shows the purchased
                // text.
                if (AddOns.getLicenseState(activity) == 1) {
                    if (row.sku.equals("com.quatevio.android.udm.addons.license"))
                        tv.setText(row.price);
                    else
                        tv.setText(R.string.free_during_trial);
                }
                else if (!row.is_purchased)
                    tv.setText(row.price);
                else
                    tv.setText(R.string.purchased);
                // Returning true tells SimpleAdapter the view is bound, so its default binding,
                // which cannot handle an InAppItem on a layout view, is skipped.
                return true;
            }
        });
        // A new adapter replaces the old one on each refresh instead of notifying it of changes.
        setListAdapter(adapter);
    }

    /** This causes the app to check with Branch to see if there are credits linked to this
        user. If there are, the reward is applied.
     */
    public void checkCredits() {
        // There are three outcomes: a load error, credits above zero, or no credits. Each one
        // hides the progress dialog and shows a message.
        Branch.getInstance().loadRewards(new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                if (error != null) {
                    Log.e("AddOnsListFragment","Can't load credits. " + error.getMessage());
                    hideBasicProgressDialog();
                    Util.simpleDialog(activity, null, getString(R.string.cant_do_this_now) +
                            " " + error.getMessage());
                } else if (Branch.getInstance().getCredits() > 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Writing 4 to reward_state is what makes onActivityCreated leave out the
                    // redeem footer next time.
                    prefs.edit().putInt("prior_reward_state", 4).apply();
                    prefs.edit().putInt("reward_state", 4).apply();
                    Log.i("AddOnsListFragment","Credits confirmed with Branch. Reward given.");
                    String[] param_names = new String[] {"email", "type"};
                    String[] param_data = new String[] {prefs.getString("google_account", "unknown"),
                            "Claim After Reinstall"};
                    // Records the claim on the server with the saved Google account and a fixed
                    // claim type.
                    Util.postToServer(activity, "record_reward.plp", param_names, param_data);
                    Util.recordMilestone(activity, "Referral: Reward Claimed", "Claim After Reinstall",
                            null, null, null);
                    hideBasicProgressDialog();
                    Util.simpleDialog(activity, null, getString(R.string.reward_applied));
                    // Rebuilds the rows so any change AddOns reports after the reward appears
                    // immediately.
                    refreshData();
                }
                else {
                    hideBasicProgressDialog();
                    Log.i("AddOnsListFragment","User has no credits.");
                    Util.simpleDialog(activity, null, getString(R.string.no_upgrades_linked));
                }
            }
        });
    }

    /**
     * A single dialog shared by the redeem flow, so at most one progress dialog is tracked at a
     * time.
     */
    ProgressDialog progressDialog;

    // A general "basic" progress dialog box.
    // PARAMETERS: title - The message to show
    public void showBasicProgressDialog(String title) {
        // Hiding any earlier dialog first keeps a repeated call from leaving an untracked dialog
        // on screen.
        hideBasicProgressDialog();
        try {
            SpannableString ss= new SpannableString(title);
            // Enlarges the whole message to 1.375 times the default text size.
            ss.setSpan(new RelativeSizeSpan((float)1.375), 0, ss.length(), 0);
            progressDialog= ProgressDialog.show(activity, null, ss, false);
            // Not cancelable, so the back button cannot dismiss it and only
            // hideBasicProgressDialog closes it.
            progressDialog.setCancelable(false);
        }
        catch (WindowManager.BadTokenException e) {
            // A bad window token, such as one from an activity that is going away, means no dialog
            // is shown, and the failure is only logged.
            Log.d(Log.className(this),"Got BadTokenException when showing progress dialog.",e);
        }
    }

    /**
     * Does nothing when no dialog was ever shown or it is already closed; an
     * IllegalArgumentException from cancel() is logged rather than thrown.
     */
    public void hideBasicProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.cancel();
            }
            catch (IllegalArgumentException e) {
                Log.d(Log.className(this),"Problem dismissing progress dialog.",e);
            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long itemId) {
        // The position is used directly as an index into items, which matches the adapter rows.
        InAppItem item= items.get(position).get("item");
        Log.i("AddOnsListFragment","User tapped on item " + item.sku);
        Intent i= new Intent(activity, AddOnDetail.class);
        // AddOnDetail receives only the SKU and looks up the rest itself.
        i.putExtra("sku", item.sku);
        activity.startActivity(i);
    }
}
