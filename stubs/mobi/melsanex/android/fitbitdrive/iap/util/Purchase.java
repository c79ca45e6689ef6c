package mobi.melsanex.android.fitbitdrive.iap.util;

/**
 * Stand-in for the billing helper's purchase: the stand-in completes none, so none is made.
 */
public class Purchase {
}
