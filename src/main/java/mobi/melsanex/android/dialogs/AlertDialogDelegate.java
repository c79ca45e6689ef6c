/*
 * Holds the view and dialog creation shared by the activity and fragment variants through the
 * AlertDialogCommon callbacks. When isDialog is true, it inflates the alert_dialog_fragment
 * layout, fills its buttons and puts the host's custom view inside viewContainer; otherwise it
 * returns the custom view alone. Buttons map to fixed view ids chosen once by API level.
 */
package mobi.melsanex.android.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import mobi.melsanex.android.R;

class AlertDialogDelegate {
    // Button order: negative, neutral, positive (reversed before API 11)
    static int[] buttonOrder = new int[3];

    static {
        // From Honeycomb on, negative goes to button1 and positive to button3; older versions
        // reverse this so the positive button sits at the other end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            buttonOrder[0] = R.id.button1;
            buttonOrder[1] = R.id.button2;
            buttonOrder[2] = R.id.button3;
        } else {
            buttonOrder[0] = R.id.button3;
            buttonOrder[1] = R.id.button2;
            buttonOrder[2] = R.id.button1;
        }
    }

    private final AlertDialogCommon alertDialogFragment;

    public AlertDialogDelegate(AlertDialogCommon alertDialogFragment) {
        this.alertDialogFragment = alertDialogFragment;
    }

    /**
     * Common stub for onCreateView ( as it's used in ICS and support fragments )
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        if (alertDialogFragment.isDialog()) {
            view = inflater.inflate(R.layout.alert_dialog_fragment, container, false);
            ViewGroup contentView = (ViewGroup) view.findViewById(R.id.viewContainer);
            setupButtons(view);

            contentView.addView(alertDialogFragment.createCustomView(inflater, contentView, savedInstanceState));

        } else {
            // Outside dialog mode no buttons are set up; the host's view is used as it is.
            view = alertDialogFragment.createCustomView(inflater, container, savedInstanceState);
        }

        return view;
    }

    /**
     * Common stub for onCreateDialog ( as it's used in ICS and support fragments )
     *
     * @param savedInstanceState
     * @return
     */
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // In dialog mode the framework's dialog is passed to setupDialog, and its return value is
        // what this method returns.
        return alertDialogFragment.isDialog() ?
                alertDialogFragment.setupDialog(alertDialogFragment.superOnCreateDialog(savedInstanceState)) :
                alertDialogFragment.superOnCreateDialog(savedInstanceState);
    }

    public void setupButtons(View inflate) {
        boolean hasButton = false;

        // The non-short-circuit |= makes sure all three buttons are configured, hiding the unused
        // ones, even after one has returned true.
        hasButton |= setupButton((Button) inflate.findViewById(buttonOrder[0]), alertDialogFragment.getNegativeButton());
        hasButton |= setupButton((Button) inflate.findViewById(buttonOrder[1]), alertDialogFragment.getNeutralButton());
        hasButton |= setupButton((Button) inflate.findViewById(buttonOrder[2]), alertDialogFragment.getPositiveButton());

        View buttonContainer = inflate.findViewById(R.id.buttonContainer);
        // The container stays visible only if at least one of the three getters returned a button.
        if (!hasButton) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean setupButton(Button button, DialogButton dialogButton) {
        if (dialogButton != null) {
            // A literal string wins over the resource id when both are set.
            if (dialogButton.buttonString != null) {
                button.setText(dialogButton.buttonString);
            } else {
                button.setText(dialogButton.buttonStringResource);
            }
            button.setOnClickListener(dialogButton.listener);
            button.setVisibility(View.VISIBLE);
            return true;
        } else {
            button.setVisibility(View.GONE);
            return false;
        }
    }
}
