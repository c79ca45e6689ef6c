/*
 * Lets the user pick a duration in hours, minutes and seconds with three spinners inside a
 * framework AlertDialog. Limits and starting values come from the fragment arguments, usually
 * written by the Builder from a millisecond duration. onCreate reads them before onCreateDialog
 * builds the spinners. Every selection change reports the full current duration to the registered
 * listener; the Done button only dismisses the dialog.
 */
package mobi.melsanex.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.melsanex.android.R;

/**
 * Duration dialog
 */
public class DurationDialog extends DialogFragment {
    /**
     * Argument keys shared by the Builder, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_INT_MAX_HOURS = "maxHours";
    private static final String ARG_INT_MAX_MINS = "maxMinutes";
    private static final String ARG_INT_MAX_SECS = "maxSeconds";
    private static final String ARG_INT_HOURS = "hours";
    private static final String ARG_INT_MINS = "minutes";
    private static final String ARG_INT_SECS = "seconds";
    View hoursField;
    View minutesField;
    View secondsField;
    /**
     * Set to at least two integer digits in onCreate, so spinner items read 00 to 59 rather than 0
     * to 59.
     */
    private NumberFormat doubleDigit = NumberFormat.getIntegerInstance();
    private View view;
    private int maxHours = 24;
    private int maxMinutes = 59;
    private int maxSeconds = 59;
    private int initHours = 0;
    private int initMinutes = 0;
    private int initSeconds = 0;
    private OnDurationChangeListener listener = null;

    public DurationDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doubleDigit.setMinimumIntegerDigits(2);

        Bundle arguments = getArguments();

        // Each value defaults to the current field, so a setter called before onCreate survives
        // unless the arguments carry that key.
        if (arguments != null) {
            maxHours = arguments.getInt(ARG_INT_MAX_HOURS, maxHours);
            maxMinutes = arguments.getInt(ARG_INT_MAX_MINS, maxMinutes);
            maxSeconds = arguments.getInt(ARG_INT_MAX_SECS, maxSeconds);

            initHours = arguments.getInt(ARG_INT_HOURS, initHours);
            initMinutes = arguments.getInt(ARG_INT_MINS, initMinutes);
            initSeconds = arguments.getInt(ARG_INT_SECS, initSeconds);
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflate = inflater.inflate(R.layout.duration_dialog, container, false);

        hoursField = inflate.findViewById(R.id.hoursSpinner);
        minutesField = inflate.findViewById(R.id.minutesSpinner);
        secondsField = inflate.findViewById(R.id.secondsSpinner);

        setupSpinner((Spinner) hoursField, maxHours, initHours);
        setupSpinner((Spinner) minutesField, maxMinutes, initMinutes);
        setupSpinner((Spinner) secondsField, maxSeconds, initSeconds);

        return inflate;
    }

    private void updateListener() {
        if (listener != null) {
            // The casts hold because each adapter holds Integer values; with no listener nothing
            // is read.
            int h = (Integer) ((Spinner) hoursField).getSelectedItem();
            int m = (Integer) ((Spinner) minutesField).getSelectedItem();
            int s = (Integer) ((Spinner) secondsField).getSelectedItem();

            listener.onDurationChange(h, m, s);
        }
    }

    private void setupSpinner(Spinner spinner, int maxValue, int initSelection) {
        // Values run from 0 to maxValue inclusive, so a maximum of 59 gives 60 entries and each
        // item's position equals its value.
        List<Integer> values = new ArrayList<>(maxValue + 1);
        for (int i = 0; i <= maxValue; i++) {
            values.add(i);
        }

        spinner.setAdapter(new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The item text is replaced with its two-digit form, so 7 shows as 07.
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setText(doubleDigit.format(getItem(position)));
                return view;
            }
        });

        // A starting value above the limit is clamped to it; for example, 25 hours from a
        // 90,000,000 ms duration with the default maximum of 24 selects 24.
        int safeInitSelection = Math.min(maxValue, initSelection);
        spinner.setSelection(safeInitSelection);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any spinner change reports all three values, not just the one that changed.
                updateListener();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is built here with no parent, since AlertDialog.Builder attaches it through
        // setView.
        view = createView(getActivity().getLayoutInflater(), null, savedInstanceState);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle("Duration")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).create();
    }

    /**
     * The spinner is built from this field in onCreateDialog; if the arguments carry a maximum,
     * onCreate overwrites a value set before it.
     */
    public void setMaxHours(int maxHours) {
        this.maxHours = maxHours;
    }

    public void setMaxMinutes(int maxMinutes) {
        this.maxMinutes = maxMinutes;
    }

    public void setOnDurationChangeListener(OnDurationChangeListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private static final int SECOND_MS = 1000;
        private static final int MINUTE_MS = 60 * SECOND_MS;
        private static final int HOUR_MS = 60 * MINUTE_MS;

        Bundle args = new Bundle();

        /**
         * Splits milliseconds into whole units and drops leftover milliseconds: 5,430,000 ms gives
         * 1 hour, 30 minutes and 30 seconds. Hours are not capped here, so long durations go past
         * a day.
         */
        public Builder withDuration(long durationMs) {
            args.putInt(ARG_INT_HOURS, (int) (durationMs / HOUR_MS));
            args.putInt(ARG_INT_MINS, (int) ((durationMs % HOUR_MS) / MINUTE_MS));
            args.putInt(ARG_INT_SECS, (int) ((durationMs % MINUTE_MS) / SECOND_MS));

            return this;
        }

        public Builder withMaxHours(int maxHours) {
            args.putInt(ARG_INT_MAX_HOURS, maxHours);
            return this;
        }

        public Builder withMaxMinutes(int maxMins) {
            args.putInt(ARG_INT_MAX_MINS, maxMins);
            return this;
        }

        public Builder withMaxSecs(int maxSecs) {
            args.putInt(ARG_INT_MAX_SECS, maxSecs);
            return this;
        }

        /**
         * The collected arguments go to the new dialog for onCreate to read.
         */
        public DurationDialog build() {
            DurationDialog durationDialog = new DurationDialog();

            durationDialog.setArguments(args);
            return durationDialog;
        }
    }

    public interface OnDurationChangeListener {
        void onDurationChange(int hours, int minutes, int seconds);
    }
}
