package mobi.melsanex.android.inject;

import android.app.Application;

/**
 * Module for the application the component is built in.
 */
@dagger.Module
public class AndroidModule {
    private final Application application;

    public AndroidModule(Application application) {
        this.application = application;
    }
}
