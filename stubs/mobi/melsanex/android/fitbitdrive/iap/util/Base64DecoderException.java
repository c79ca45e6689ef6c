package mobi.melsanex.android.fitbitdrive.iap.util;

/**
 * Stand-in for the billing helper's decoding error.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
