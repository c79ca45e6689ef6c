package mobi.melsanex.android.fitbitdrive.iap.util;

/**
 * Stand-in for the billing helper's Base64: it decodes nothing, so the key it would reveal stays
 * hidden.
 */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        throw new Base64DecoderException("The billing stand-in decodes nothing.");
    }
}
