/*
 * Wraps android.util.Log and builds each tag from the calling frame, class simple name, method and
 * line, instead of taking a tag argument. Verbose and debug calls sit behind a constant comparison
 * that is always false, so only info, warn, error and wtf reach the log.
 */
package mobi.melsanex.android.log;

import android.util.Log;

public class LBLog {

    public static void v(String msg) {
        // "release".equals("debug") is always false, so v and d never write anything.
        if ("release".equals("debug"))
            Log.v(getTag(), msg);
    }

    public static void v(String msg, Throwable tr) {
        if ("release".equals("debug"))
            Log.v(getTag(), msg, tr);
    }

    public static void d(String msg) {
        if ("release".equals("debug"))
            Log.d(getTag(), msg);
    }

    public static void d(String msg, Throwable tr) {
        if ("release".equals("debug"))
            Log.d(getTag(), msg, tr);
    }

    public static void i(String msg) {
        Log.i(getTag(), msg);
    }

    public static void i(String msg, Throwable tr) {
        Log.i(getTag(), msg, tr);
    }

    public static void w(String msg) {
        Log.w(getTag(), msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(getTag(), msg, tr);
    }

    public static void e(String msg) {
        Log.e(getTag(), msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(getTag(), msg, tr);
    }

    public static void wtf(String msg) {
        Log.wtf(getTag(), msg);
    }

    public static void wtf(String msg, Throwable tr) {
        Log.wtf(getTag(), msg, tr);
    }

    /**
     * Frames whose class name starts with this canonical name are skipped, including LBLog's
     * nested classes, so the tag names the caller.
     */
    private final static String logClassName = LBLog.class.getCanonicalName();

    /**
     * The tag comes from the first stack frame outside LBLog, for example
     * "MainActivity.onCreate:42", where the number is that frame's line number. If no such frame
     * exists, the tag stays "Unknown".
     */
    private static String getTag() {
        String ret = "Unknown";
        Throwable tr=new Throwable().fillInStackTrace();
        for (StackTraceElement ste : tr.getStackTrace()){
            try {
                String clazz = ste.getClassName();
                if(!clazz.startsWith(logClassName)){
                    String[] classPath = clazz.split("\\.");
                    ret = classPath[classPath.length - 1] + "." + ste.getMethodName()
                            + ":" + ste.getLineNumber();
                    break;
                }
            } catch (Throwable t) {
                // A failure while parsing a frame is logged under its own tag and ends the search,
                // so the tag remains "Unknown".
                Log.e("Logging Error", "Error while building log", t);
                break;
            }
        }
        return ret;
    }
}
