package mobi.melsanex.android.fitbitdrive.iap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing helper's inventory: the details of the products the store offers.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
