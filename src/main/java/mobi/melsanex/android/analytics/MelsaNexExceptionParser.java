/*
 * Supplies Google Analytics with exception descriptions by handing the message and throwable to
 * Exceptions.describe, the same formatter Metrics uses.
 */
package mobi.melsanex.android.analytics;

import com.google.android.gms.analytics.ExceptionParser;

import mobi.melsanex.android.log.Exceptions;

/**
 * Default google analytics exception parser
 */
public class MelsaNexExceptionParser implements ExceptionParser {
    @Override
    public String getDescription(String s, Throwable throwable) {
        return Exceptions.describe(s, throwable);
    }
}
