/*
 * Shows four donation buttons and sells in-app products through IabHelper. onCreate maps product
 * IDs to buttons, shows a spinner that cannot be cancelled, and starts helper setup. If setup
 * succeeds, setupButtonsBasedOnInventory queries product details and enables each button whose
 * product was returned, labelling it with the product's price. A click starts the purchase flow,
 * which depends on onActivityResult passing results back to the helper. Metrics events record how
 * setup and each purchase turn out.
 */
package mobi.melsanex.android.fitbitdrive.iap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mobi.melsanex.android.analytics.Metrics;
import mobi.melsanex.android.fitbitdrive.R;
import mobi.melsanex.android.fitbitdrive.iap.util.IabHelper;
import mobi.melsanex.android.fitbitdrive.iap.util.IabResult;
import mobi.melsanex.android.fitbitdrive.iap.util.Inventory;
import mobi.melsanex.android.fitbitdrive.iap.util.Purchase;

public class IapActivity extends Activity {

	private static final String DONATION_TYPE_ONE = "donation_one";
	private static final String DONATION_TYPE_TWO = "donation_two";
	private static final String DONATION_TYPE_THREE = "donation_three";
	private static final String DONATION_TYPE_FOUR = "donation_four";

	/**
	 * Product IDs that are queried together and looped over; the order matches the buttons donate1
	 * to donate4.
	 */
	private static final String[] DONATIONS = new String[]{DONATION_TYPE_ONE,DONATION_TYPE_TWO,DONATION_TYPE_THREE,DONATION_TYPE_FOUR};

	private IabHelper iabHelper;
	
	Metrics metrics;

	/**
	 * Filled in onCreate before setup starts, so the inventory callback finds a button for every
	 * ID in DONATIONS.
	 */
	private Map<String, Button> typeToButtonMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metrics = Metrics.getMetrics(this);
		setContentView(R.layout.iap_activity);
		typeToButtonMap = new HashMap<String, Button>(DONATIONS.length);

		typeToButtonMap.put(DONATION_TYPE_ONE, (Button)findViewById(R.id.donate1button));
		typeToButtonMap.put(DONATION_TYPE_TWO, (Button)findViewById(R.id.donate2button));
		typeToButtonMap.put(DONATION_TYPE_THREE, (Button)findViewById(R.id.donate3button));
		typeToButtonMap.put(DONATION_TYPE_FOUR, (Button)findViewById(R.id.donate4button));

		// KeyProvider rebuilds the key string at runtime and returns an empty string if decoding
		// fails.
		iabHelper = new IabHelper(this, KeyProvider.getPublicKey());

		final ProgressDialog setupDialog = new ProgressDialog(this);
		setupDialog.setTitle(getString(R.string.Loading));
		setupDialog.setMessage(getString(R.string.please_wait_for_google_play));
		// The setup callback dismisses this dialog on both success and failure, so it never stays
		// on screen once setup has answered.
		setupDialog.setCancelable(false);
		setupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setupDialog.show();

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				setupDialog.dismiss();
				// On setup failure no inventory is queried and the buttons stay as the layout
				// defines them.
				if (result.isFailure()) {
					Toast.makeText(IapActivity.this, getString(R.string.could_not_get_donations), Toast.LENGTH_LONG).show();
				} else {
					setupButtonsBasedOnInventory();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		metrics.screenShown();
		super.onStart();
	}

	private void setupButtonsBasedOnInventory() {
		metrics.event("iap", "setup", "start");
		// Passing true asks for product details as well as owned items, and those details supply
		// the price used in the button labels.
		iabHelper.queryInventoryAsync(true, Arrays.asList(DONATIONS), new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inv) {
				if (result.isFailure()) {
					// Hides the whole button group, so no purchase can start without product
					// details.
					findViewById(R.id.donateButtonContainer).setVisibility(View.GONE);
					Toast.makeText(IapActivity.this, getString(R.string.could_not_get_donations_try_again), Toast.LENGTH_LONG).show();
					metrics.event("iap", "setup", "failure");
				} else {
					metrics.event("iap", "setup", "success");
					for (final String type : DONATIONS) {							
						// A product missing from the result leaves its button untouched, so only
						// products that came back get a click listener.
						if (inv.hasDetails(type)) {
							Button button = typeToButtonMap.get(type);
							button.setEnabled(true);
							// The label is built in code rather than from resources, joining the
							// word Donate with the price string from the product details.
							button.setText("Donate " + inv.getSkuDetails(type).getPrice());
							button.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// type is the final loop variable captured by this listener,
									// so each button buys its own product.
									metrics.event("iap", type, "click");
									// The result of this flow comes back through onActivityResult,
									// which hands it to the helper.
									iabHelper.launchPurchaseFlow(IapActivity.this, type, 2408, new IabHelper.OnIabPurchaseFinishedListener() {
										
										@Override
										public void onIabPurchaseFinished(IabResult result, Purchase info) {
											if (result.isFailure()) {
												Toast.makeText(IapActivity.this, getString(R.string.donation_failed_try_again), Toast.LENGTH_LONG).show();
											} else {
												metrics.event("iap", type, "success");
												Toast.makeText(IapActivity.this, getString(R.string.thank_you_strong), Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							});
							
						}
					}
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
