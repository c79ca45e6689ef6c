package mobi.melsanex.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * What AlertDialogDelegate asks of the activity and fragment versions of the alert dialog.
 */
public interface AlertDialogCommon {
    /**
     * True to wrap the custom view in the alert layout and its buttons, false to show it bare.
     */
    boolean isDialog();

    DialogButton getPositiveButton();

    DialogButton getNegativeButton();

    DialogButton getNeutralButton();

    View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * The dialog the base class creates, before setupDialog sees it.
     */
    Dialog superOnCreateDialog(Bundle savedInstanceState);

    Dialog setupDialog(Dialog onCreatedDialog);
}
