/*
 * Holds a button's label, as a string resource id or a literal string, and its click listener;
 * each public constructor sets exactly one label form and leaves the other null.
 */
package mobi.melsanex.android.dialogs;

import android.view.View;

public class DialogButton {

    final Integer buttonStringResource;
    final String buttonString;
    final View.OnClickListener listener;

    DialogButton(Integer buttonStringResource, String buttonString, View.OnClickListener listener){
        this.buttonStringResource = buttonStringResource;
        this.buttonString = buttonString;
        this.listener = listener;
    }
    public DialogButton(int  buttonStringResource, View.OnClickListener listener) {
        this(buttonStringResource, null, listener);
    }

    public DialogButton(String buttonString, View.OnClickListener listener) {
        this(null, buttonString, listener);
    }

}
