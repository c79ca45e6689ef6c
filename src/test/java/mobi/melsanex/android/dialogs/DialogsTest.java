/*
 * Robolectric checks on the dialog and list helpers. These cover AlertDialogActivity's button row,
 * AlertDialogFragment and AlertDialogSupportFragment shown as a dialog or inline, DurationDialog's
 * spinners, and MultiSelectListFragment's long-press selection. The small subclasses below supply
 * content and buttons. host builds a themed AppCompat activity, and idle drains the main looper
 * after each step that posts work.
 */
package mobi.melsanex.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.melsanex.android.R;
import mobi.melsanex.android.fragments.MultiSelectListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Static, so entries persist across tests in this class. Only SaveActivity's positive button
     * writes to it.
     */
    static final List<String> clicks = new ArrayList<>();

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate because AppCompat activities need an AppCompat theme when
            // created.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    public static class SaveActivity extends PlainActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflated after super.onCreate. The test then finds this content inside
            // viewContainer.
            inflateContent(R.layout.duration_dialog);
        }

        @Override
        public DialogButton getPositiveButton() {
            // The test expects this label on button3 and Cancel on button1, with button2 hidden.
            // So positive maps to button3, negative to button1, and an unset neutral button is
            // gone.
            return new DialogButton("Save", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicks.add("save");
                }
            });
        }

        @Override
        public DialogButton getNegativeButton() {
            // A string resource id with no listener. The test reads its label as "Cancel".
            return new DialogButton(android.R.string.cancel, null);
        }
    }

    public static class PlainActivity extends AlertDialogActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Shared content for both fragment classes, so every display mode can be checked against the
     * same text.
     */
    static View note(LayoutInflater inflater) {
        TextView note = new TextView(inflater.getContext());
        note.setText("Drive saved");
        return note;
    }

    public static class NoteFragment extends AlertDialogFragment {
        /**
         * Returned by isDialog: true wraps the note in the alert layout, false shows it bare.
         */
        boolean dialog;

        @Override
        public boolean isDialog() {
            return dialog;
        }

        @Override
        public View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return note(inflater);
        }

        @Override
        public Dialog setupDialog(Dialog dialog) {
            dialog.setTitle("Note");
            return dialog;
        }

        @Override
        public DialogButton getNeutralButton() {
            // The wrapped test expects "OK" on button2, so neutral maps to button2.
            return new DialogButton("OK", null);
        }
    }

    public static class SupportNoteFragment extends AlertDialogSupportFragment {
        @Override
        public boolean isDialog() {
            return false;
        }

        @Override
        public View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return note(inflater);
        }

        @Override
        public Dialog setupDialog(Dialog dialog) {
            return dialog;
        }
    }

    public static class DaysFragment extends MultiSelectListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Positions 0, 1 and 2 hold Mon, Tue and Wed, which the selection test relies on.
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, Arrays.asList("Mon", "Tue", "Wed")));
        }

        @Override
        protected void onCreateOptionsMenuMultiSelect(Menu menu, MenuInflater inflater) {
        }

        @Override
        protected boolean handleOptionMenuAction(int itemId) {
            return false;
        }

        List<String> selected() {
            return getSelectedItems();
        }
    }

    /**
     * Each call builds a new activity, so every fragment in a test gets its own host.
     */
    private static FragmentActivity host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void alertDialogActivityShowsContentWithTheButtonsDefined() {
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        assertTrue(((ViewGroup) save.findViewById(R.id.viewContainer)).getChildAt(0) != null);
        // Button ids read as button1 negative, button2 neutral, button3 positive, which matches
        // the fragment test below.
        assertEquals("Cancel", ((TextView) save.findViewById(R.id.button1)).getText().toString());
        assertEquals(View.GONE, save.findViewById(R.id.button2).getVisibility());
        TextView positive = (TextView) save.findViewById(R.id.button3);
        assertEquals("Save", positive.getText().toString());
        positive.performClick();
        assertEquals(Collections.singletonList("save"), clicks);

        PlainActivity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
        // With no buttons defined, the whole button container is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.buttonContainer).getVisibility());
    }

    @Test
    public void fragmentsShowTheContentAsADialogOrInline() {
        NoteFragment asDialog = new NoteFragment();
        asDialog.dialog = true;
        // With dialog set to true, getView returns the alert layout holding the note in
        // viewContainer.
        asDialog.show(host().getSupportFragmentManager(), "note");
        idle();
        assertTrue(asDialog.getDialog().isShowing());
        View wrapped = asDialog.getView();
        assertEquals("Drive saved", ((TextView) ((ViewGroup) wrapped.findViewById(R.id.viewContainer)).getChildAt(0)).getText().toString());
        assertEquals("OK", ((TextView) wrapped.findViewById(R.id.button2)).getText().toString());

        for (DialogFragment inline : new DialogFragment[]{new NoteFragment(), new SupportNoteFragment()}) {
            // Added as a plain fragment rather than shown. With isDialog false, getView is the
            // note TextView itself, with no wrapper.
            host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, inline).commitNow();
            assertEquals("Drive saved", ((TextView) inline.getView()).getText().toString());
        }
    }

    @Test
    public void durationDialogShowsClampsAndReportsTheDuration() {
        DurationDialog duration = new DurationDialog.Builder()
                .withDuration(((26 * 60 + 2) * 60 + 3) * 1000L).withMaxHours(24).withMaxSecs(30).build();
        final List<String> reported = new ArrayList<>();
        duration.setOnDurationChangeListener(new DurationDialog.OnDurationChangeListener() {
            @Override
            public void onDurationChange(int hours, int minutes, int seconds) {
                reported.add(hours + ":" + minutes + ":" + seconds);
            }
        });
        duration.show(host().getSupportFragmentManager(), "duration");
        idle();
        // The spinner fields are read directly from the dialog.
        Spinner hours = (Spinner) duration.hoursField;
        Spinner minutes = (Spinner) duration.minutesField;
        assertEquals(24, hours.getSelectedItem());
        assertEquals(25, hours.getCount());
        assertEquals(31, ((Spinner) duration.secondsField).getCount());
        assertEquals("02", ((TextView) minutes.getAdapter().getView(2, null, minutes)).getText().toString());

        // Choosing minute 45 reports the clamped 24 hours and the original 3 seconds, unpadded, as
        // "24:45:3".
        minutes.setSelection(45);
        idle();
        assertEquals("24:45:3", reported.get(reported.size() - 1));
    }

    @Test
    public void longPressSelectsManyAndDoneGoesBack() {
        DaysFragment days = new DaysFragment();
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, days).commitNow();
        idle();
        ListView list = days.getListView();
        AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
        // The fragment itself is the list's long-click listener.
        assertSame(days, longPress);
        // A long press on Tue is consumed and switches to multiple choice. Checking position 2
        // adds Wed, and the selection comes back in position order.
        assertTrue(longPress.onItemLongClick(list, null, 1, 1));
        list.setItemChecked(2, true);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        assertEquals(Arrays.asList("Tue", "Wed"), days.selected());

        // Done ends multi-select: choice mode returns to single and the selection is cleared.
        assertTrue(days.onOptionsItemSelected(new RoboMenuItem(R.id.action_done)));
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        assertTrue(days.selected().isEmpty());
    }
}
