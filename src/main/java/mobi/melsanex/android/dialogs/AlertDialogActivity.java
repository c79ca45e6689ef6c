/*
 * Shows alert-dialog style content as a full activity. onCreate sets the shared
 * alert_dialog_fragment layout and lets AlertDialogDelegate wire the negative, neutral and
 * positive buttons from the getters below. Subclasses add their body with inflateContent. All
 * three getters return null here, so unless a subclass overrides one, every button and the button
 * container are hidden.
 */
package mobi.melsanex.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.melsanex.android.R;

public abstract class AlertDialogActivity extends AppCompatActivity implements AlertDialogCommon {

    private final AlertDialogDelegate delegate = new AlertDialogDelegate(this);

    /**
     * Template method for AlertDialogCommon
     */
    @Override
    public final Dialog superOnCreateDialog(Bundle savedInstanceState) {
        // An activity has no framework dialog to create, so this template returns null.
        return null;
    }

    /**
     * Default isDialog to false.
     */
    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.alert_dialog_fragment);

        // Buttons are set up right after setContentView, so overridden button getters must already
        // return their values when onCreate runs.
        delegate.setupButtons(findViewById(R.id.buttonContainer));
    }

    protected void inflateContent(@LayoutRes int layoutResId) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layoutResId, (ViewGroup) findViewById(R.id.viewContainer));
    }

    @Override
    public DialogButton getPositiveButton() {
        return null;
    }

    @Override
    public DialogButton getNegativeButton() {
        return null;
    }

    @Override
    public DialogButton getNeutralButton() {
        return null;
    }

    @Override
    public View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public Dialog setupDialog(Dialog onCreatedDialog) {
        return null;
    }
}
