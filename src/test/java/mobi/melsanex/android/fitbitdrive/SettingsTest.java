/*
 * Checks the settings screen of PreferencesActivity. The activity_id list is filled from the
 * server's transportation activities. When the server fails, it falls back to records cached in
 * preferences under activity_id_entries, and each list shown ends with the custom choice. The
 * chosen id or custom name is what the next drive posts, and the iapLink entry opens IapActivity.
 * open() builds and idles a fresh activity on each call, so each call reflects the current server
 * and preference state.
 */
package mobi.melsanex.android.fitbitdrive;

import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mobi.melsanex.android.fitbitdrive.iap.IapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private PreferencesActivity open() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        return settings;
    }

    /**
     * Arrays.copyOf with String[].class turns the CharSequence array into strings, so it compares
     * equal to a List<String>. It throws ArrayStoreException if an entry is not a String.
     */
    private static List<String> strings(CharSequence[] texts) {
        return Arrays.asList(Arrays.copyOf(texts, texts.length, String[].class));
    }

    private static List<String> entries(PreferencesActivity settings) {
        return strings(((ListPreference) settings.findPreference("activity_id")).getEntries());
    }

    @Test
    public void listsFitBitsTransportationActivitiesThenFromTheCache() {
        signIn();
        List<String> transportation = Arrays.asList("Driving", "Driving a truck", "Riding in a car",
                "Riding a bus or train", "Custom activity");
        assertEquals(transportation, entries(open()));
        // The entry values line up with the labels by position, with -1 for Custom activity.
        assertEquals(Arrays.asList("16010", "16015", "16020", "16030", "-1"),
                strings(((ListPreference) open().findPreference("activity_id")).getEntryValues()));

        // The second open happens during an outage, yet the same five entries appear from what the
        // first open stored.
        fitBit.setOutage(true);
        assertEquals(transportation, entries(open()));
    }

    @Test
    public void failedFetchLeavesTheCustomChoiceAlone() {
        signIn();
        fitBit.setOutage(true);
        // With no cache and a failed fetch, only the custom choice remains.
        assertEquals(Arrays.asList("Custom activity"), entries(open()));
    }

    @Test
    public void cachedRecordsSplitOnTheFirstCommaAndSkipBrokenOnes() {
        // Records are separated by ;;; and each one splits at its first comma. 16010,Driving, city
        // keeps "Driving, city" as its label, while "broken", having no comma, is dropped.
        Singletons.getSharedPreferences(app).edit()
                .putString("activity_id_entries", "16010,Driving, city;;;broken;;;16020,Riding").commit();
        assertEquals(Arrays.asList("Driving, city", "Riding", "Custom activity"), entries(open()));
    }

    @Test
    public void chosenActivityOrCustomNameIsWhatTheNextDrivePosts() throws Exception {
        signIn();
        PreferencesActivity settings = open();
        ListPreference activity = (ListPreference) settings.findPreference("activity_id");
        EditTextPreference customName = (EditTextPreference) settings.findPreference("custom_activity_name");

        // Choosing 16020 shows Riding in a car as the summary and disables the custom name field.
        activity.setValue("16020");
        assertEquals("Riding in a car", activity.getSummary().toString());
        assertFalse(customName.isEnabled());
        drive(openDrive().get(), Duration.ofMinutes(30));
        assertEquals(16020, fitBit.loggedActivities().get(0).get("activityId").getAsInt());

        // With the custom id selected, the posted activity carries the name typed into customName
        // and 0 calories.
        activity.setValue(PreferencesActivity.CUSTOM_ACTIVITY_ID);
        assertTrue(customName.isEnabled());
        customName.setText("School run");
        assertEquals("School run", customName.getSummary().toString());
        drive(openDrive().get(), Duration.ofMinutes(30));
        JsonObject custom = fitBit.loggedActivities().get(1);
        assertEquals("School run", custom.get("name").getAsString());
        assertEquals(0, custom.get("calories").getAsInt());
    }

    @Test
    public void donateEntryOpensIap() {
        PreferencesActivity settings = open();
        // The entry's order is passed as both the position and the id to simulate a click on that
        // row of the preference screen.
        int position = settings.findPreference("iapLink").getOrder();
        settings.getPreferenceScreen().onItemClick(null, null, position, position);
        assertEquals(IapActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
