package mobi.melsanex.android.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple Android "dialog" style Fragment
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class AlertDialogFragment extends AppCompatDialogFragment implements AlertDialogCommon {
    /**
     * View and dialog creation both go through the delegate. Subclasses supply isDialog,
     * createCustomView and setupDialog.
     */
    private final AlertDialogDelegate delegate = new AlertDialogDelegate(this);

    /**
     * Helper method to delegate view creation to common code
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so subclasses customize content through createCustomView instead.
        return delegate.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Helper method to delegate to common code
     *
     * @param savedInstanceState
     * @return
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final, so dialog setup goes through isDialog and setupDialog.
        return delegate.onCreateDialog(savedInstanceState);
    }

    /**
     * Override me to setup an positive button
     *
     * @return a DialogButton.
     */
    @Override
    public DialogButton getPositiveButton() {
        return null;
    }

    /**
     * Override me to setup an negative button
     *
     * @return a DialogButton.
     */
    @Override
    public DialogButton getNegativeButton() {
        return null;
    }

    /**
     * Override me to setup an neutral button
     *
     * @return a DialogButton.
     */
    @Override
    public DialogButton getNeutralButton() {
        return null;
    }

    @Override
    public final Dialog superOnCreateDialog(Bundle savedInstanceState) {
        // Gives the delegate the superclass dialog. Calling this.onCreateDialog here would loop
        // back into the delegate.
        return super.onCreateDialog(savedInstanceState);
    }
}
