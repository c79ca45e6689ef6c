package mobi.melsanex.android.fitbitdrive.iap.util;

/**
 * Stand-in for the billing helper's result: a response code and its message.
 */
public class IabResult {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
