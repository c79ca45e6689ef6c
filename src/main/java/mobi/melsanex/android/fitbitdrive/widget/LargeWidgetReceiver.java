/*
 * Supplies the large widget layout to the shared widget status logic, so large widgets render with
 * their own views.
 */
package mobi.melsanex.android.fitbitdrive.widget;

import mobi.melsanex.android.fitbitdrive.R;

public class LargeWidgetReceiver extends WidgetReceiver {

    @Override
    protected int getRemoteViewsLayout() {
        return R.layout.appwidget_large;
    }

}
