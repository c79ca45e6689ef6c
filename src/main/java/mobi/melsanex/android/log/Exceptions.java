/*
 * Turns throwables into text for logs and installs a Google Analytics exception reporter as the
 * default handler for uncaught exceptions.
 */
package mobi.melsanex.android.log;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;

import java.io.PrintWriter;
import java.io.StringWriter;

import mobi.melsanex.android.analytics.MelsaNexExceptionParser;
import mobi.melsanex.android.analytics.Metrics;

public class Exceptions {

	/**
	 * Retrieve the stack trace as a String for a throwable
	 */
	public static String getStackTrace(Throwable e) {
		// printStackTrace writes into the PrintWriter, and the StringWriter behind it collects the
		// text returned here.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}


    /**
     * Joins the message and stack trace with CRLF only when both exist: "x" plus a throwable gives
     * "x\r\n<trace>", message alone gives "x", and two nulls give an empty string.
     */
    public static String describe(String msg, Throwable tr){
        StringBuilder s =new StringBuilder();
        if(msg!=null){
            s.append(msg);
        }
        if(msg!=null&&tr!=null){
            s.append("\r\n");
        }

        if(tr!=null){
            s.append(getStackTrace(tr));
        }

        return s.toString();
    }

    public static void setExceptionHandler(Context context){
        // The previous default handler is passed in, so the reporter can hand the exception on
        // after reporting it.
        ExceptionReporter myHandler = new ExceptionReporter(
                Metrics.createTracker(context),                     // Currently used Tracker.
                Thread.getDefaultUncaughtExceptionHandler(),        // Current default uncaught exception handler.
                context);                                           // Context of the application.

        // Configure parser for exception description.
        myHandler.setExceptionParser(new MelsaNexExceptionParser());
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }
}
