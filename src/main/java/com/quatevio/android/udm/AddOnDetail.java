package com.quatevio.android.udm;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows one add-on (extra "sku") and lets the user buy it through Google Play. */
public class AddOnDetail extends UdmActivity {

	private String _sku;
	private TextView _description;
	private Button _buyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_sku = getIntent().getStringExtra("sku");

		ActionBar action_bar = getActionBar();
		if (action_bar != null) {
			action_bar.setTitle(AddOns.getTitle(this, _sku));
			action_bar.setDisplayHomeAsUpEnabled(true);
		}

		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		_description = new TextView(this);
		_buyButton = new Button(this);
		_buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GooglePlayInterface.startPurchase(AddOnDetail.this, _sku);
			}
		});
		layout.addView(_description);
		layout.addView(_buyButton);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	@Override
	public void onResume() {
		super.onResume();
		showDetails();
	}

	// The button shows the price, or why nothing needs buying (as in AddOnsListFragment).
	private void showDetails() {
		_description.setText(AddOns.getTitle(this, _sku) + "\n\n" +
				AddOns.getLongDescription(this, _sku) + "\n");
		boolean free = AddOns.getLicenseState(this) == 1 && !_sku.equals(AddOns.SKU_LIST[0]);
		if (AddOns.isPurchased(_sku)) {
			_buyButton.setText(R.string.purchased);
		} else if (free) {
			_buyButton.setText(R.string.free_during_trial);
		} else {
			_buyButton.setText(AddOns.getPrice(_sku));
		}
		_buyButton.setEnabled(!AddOns.isPurchased(_sku) && !free);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("AddOnDetail", "onActivityResult(): requestCode: " + requestCode + "; resultCode: " +
				resultCode + "; Intent: " + Log.intentToString(data, 2));
		if (requestCode == 1991) {
			// The purchase is recorded only from what Google Play reports afterwards.
			GooglePlayInterface.refreshStatus(getApplicationContext());
		}
	}

	@Override
	protected void onSpeechRecognizerConnected() {
		unlockScreenOrientation();
	}

	@Override
	protected void onSpeechRecognizerError(String message) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
