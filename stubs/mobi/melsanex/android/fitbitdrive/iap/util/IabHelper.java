package mobi.melsanex.android.fitbitdrive.iap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper: Google Play billing is not to be had here. Setup and
 * inventory queries succeed, the store knows no product unless a test adds one, and every purchase
 * comes back unpaid. Listeners are called back on the main thread, as the real helper does.
 */
public class IabHelper {
    private static final Map<String, String> products = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode = -1;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the store offer a product at a price. */
    public static void addProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** For tests only: the store offers nothing again. */
    public static void removeAllProducts() {
        products.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                if (products.containsKey(sku)) {
                    inventory.addSkuDetails(new SkuDetails(sku, products.get(sku)));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE,
                        "Billing is not available: nothing was paid."), null);
            }
        });
    }

    /**
     * True when the result belongs to the purchase flow this helper launched.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == purchaseRequestCode;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
