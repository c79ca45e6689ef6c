package mobi.melsanex.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Same behaviour as AlertDialogFragment, built on the support DialogFragment.
 */
public abstract class AlertDialogSupportFragment extends DialogFragment implements AlertDialogCommon {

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
    public Dialog superOnCreateDialog(Bundle savedInstanceState) {
        // Not final here. Overrides must still avoid this.onCreateDialog, which would recurse
        // through the delegate.
        return super.onCreateDialog(savedInstanceState);
    }
}
