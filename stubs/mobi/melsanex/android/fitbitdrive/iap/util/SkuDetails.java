package mobi.melsanex.android.fitbitdrive.iap.util;

/**
 * Stand-in for the billing helper's product details: a product id and its price.
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
