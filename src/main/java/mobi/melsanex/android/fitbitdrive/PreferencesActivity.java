/*
 * Settings screen for choosing which FitBit activity type a drive is logged as, or a custom name.
 * The choices live in two parallel lists, where values[i] is the id for the label entries[i], and
 * a "-1" custom option always comes last. The lists are read from a cache in shared preferences, a
 * single string of "id,name" pairs joined by ";;;". If that cache is absent, a background task
 * fetches the map from the client, refills the lists and writes the cache. A preference listener,
 * registered in onCreate and unregistered in onDestroy, enables the custom-name field only while
 * the custom option is selected and refreshes the summaries. The static getters let other
 * components read the choice with defaults.
 */
package mobi.melsanex.android.fitbitdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mobi.melsanex.android.analytics.Metrics;

public class PreferencesActivity extends PreferenceActivity {


  /**
   * Returned by getPreferredActivityId when no id has been saved yet.
   */
  public static final String DEFAULT_ACTIVITY_ID = "16010";
  /**
   * List value of the custom option; selecting it enables the custom-name field.
   */
  public static final String CUSTOM_ACTIVITY_ID = "-1";
  private static final String ENTRIES_KEY = "activity_id_entries";
  private static final String STRINGS_DELIM = ";;;";
  private static final String KEY_ACTIVITY_ID = "activity_id";
  private static final String KEY_CUSTOM_ACTIVITY_NAME = "custom_activity_name";
  private static final String TAG = PreferencesActivity.class.getSimpleName();
  private SharedPreferences prefs;
  private EditTextPreference activityNamePref;
  private ListPreference listPreference;
  /**
   * Kept index-aligned with entries; every fill clears both and appends to both together.
   */
  private ArrayList<CharSequence> values = new ArrayList<CharSequence>();
  private ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
  private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;


  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    metrics = Metrics.getMetrics(this);
    prefs = Singletons.getSharedPreferences(this);
    addPreferencesFromResource(R.xml.preferences);
    activityNamePref = (EditTextPreference) findPreference(KEY_CUSTOM_ACTIVITY_NAME);
    listPreference = (ListPreference) findPreference(KEY_ACTIVITY_ID);

    findPreference("iapLink");
    // Until the fetch finishes, the list holds only the custom option, which the calls below set
    // up. onPostExecute runs on the main thread after onCreate returns, so the handler then
    // replaces the lists.
    if(!populateActivityListsFromPrefs()){
      new FetchActivitiesTask(this) {
        @Override
        public void handleResponse(Map<String, String> resultMap) {
          // A null map means the fetch failed, since doInBackground turns any exception into null;
          // the lists are then left as they were.
          if (resultMap != null && values != null && entries != null) {
            values.clear();
            entries.clear();
            values.addAll(resultMap.keySet());
            entries.addAll(resultMap.values());
            // Re-appended after the clear so the custom option stays last.
            values.add(CUSTOM_ACTIVITY_ID);
            entries.add(getString(R.string.activity_custom));
            resetListPreferenceValuesAndEntries();
            setupCustomActivityPreference();
            // Caching the map lets later openings skip the network fetch.
            saveValuesAndEntriesToSharedPreferences(resultMap);
          } else {
            Log.e(TAG, "Response from fitbit was null");
          }
        }
      }.execute();
    }
    resetListPreferenceValuesAndEntries();
    setupCustomActivityPreference();
    setSummaries();

    onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(KEY_ACTIVITY_ID.equals(key)){
          setupCustomActivityPreference();
        }
        setSummaries();
      }
    };
    prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
  }

  /**
   * Returns true whenever a cached string exists. For example, "1,A;;;2,B" gives values [1, 2, -1]
   * and entries [A, B, custom]. The split limit of 2 keeps commas inside names, so "3,X, Y" gives
   * the label "X, Y". Pairs without a comma are logged and skipped, so an empty cached string
   * still counts as present and no fetch happens.
   */
  private boolean populateActivityListsFromPrefs() {
    values.clear();
    entries.clear();
    List<String> stringSetList = null;
    String entriesString = null;
    try {
      entriesString = prefs.getString(ENTRIES_KEY, null);
    } catch (ClassCastException ex) {
      prefs.edit().remove(ENTRIES_KEY).apply();
    }
    if (entriesString != null) {
      String[] split = entriesString.split(STRINGS_DELIM);
      stringSetList = Arrays.asList(split);
    }

    boolean response;
    if (stringSetList != null) {
      response = true;
      Log.d(TAG, "values and entries were available in preferences");
      String[] entryStrings;
      for (String entry : stringSetList) {
        entryStrings = entry.split(",", 2);
        if (entryStrings.length > 1) {
          values.add(entryStrings[0]);
          entries.add(entryStrings[1]);
        } else {
          Log.e(TAG, String.format("Couldn't parse input: '%s'", entry));
        }
      }
    } else {
      response = false;
    }

    // Appended in both paths so the list always offers the custom option.
    values.add(CUSTOM_ACTIVITY_ID);
    entries.add(getString(R.string.activity_custom));
    return response;
  }

  private void saveValuesAndEntriesToSharedPreferences(Map<String, String> resultMap) {
    // This local builder shadows the values field. Pairs follow the map's iteration order.
    StringBuilder values = new StringBuilder();
    for (Map.Entry<String, String> entry : resultMap.entrySet()) {
      values.append(String.format("%s,%s", entry.getKey(), entry.getValue()));
      values.append(STRINGS_DELIM);
    }
    int last_index = values.length();
    // Trims the trailing delimiter, turning "1,A;;;2,B;;;" into "1,A;;;2,B"; an empty map stores
    // an empty string.
    if (last_index >= STRINGS_DELIM.length()) {
      values.delete(last_index - STRINGS_DELIM.length(), last_index);
    }
    prefs.edit().putString(ENTRIES_KEY, values.toString()).apply();
  }

  private void resetListPreferenceValuesAndEntries() {
    // ListPreference matches entries to entry values by index, which is why the two lists must
    // stay aligned.
    listPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
    listPreference.setEntryValues(values.toArray(new CharSequence[values.size()]));
  }


  private void setupCustomActivityPreference() {
    String activityId = prefs.getString(KEY_ACTIVITY_ID, null);
    if (CUSTOM_ACTIVITY_ID.equals(activityId)) {
      activityNamePref.setEnabled(true);
    } else {
      activityNamePref.setEnabled(false);
    }

  }

  private void setSummaries() {
    String selectedActivityId = prefs.getString(KEY_ACTIVITY_ID, null);
    String customActivityName = prefs.getString(KEY_CUSTOM_ACTIVITY_NAME, "");
    // A null id or one not in the list gives -1, and the list summary keeps its previous text.
    int activityNameIndex = values.indexOf(selectedActivityId);
    if (activityNameIndex < 0 || activityNameIndex >= entries.size()) {
      //no summary
    } else {
      CharSequence selectedActivityName = entries.get(activityNameIndex);
      listPreference.setSummary(selectedActivityName);
    }
    activityNamePref.setSummary(customActivityName);
  }


  /**
   * A non-static inner class so the anonymous handler can reach the activity's lists and
   * preferences.
   */
  abstract class FetchActivitiesTask extends AsyncTask<Void, Void, Map<String, String>> {

    FitBitClient client;

    public FetchActivitiesTask(Context context) {
      client = Singletons.getFitBitClient(context);
    }

    @Override
    protected Map<String, String> doInBackground(Void... paths) {
      Map<String, String> output;
      try {
        output = client.getAvailableActivities();
      } catch (Exception e) {
        Log.e(TAG, "Couldn't get available activities.", e);
        output = null;
      }
      return output;
    }

    @Override
    protected void onPostExecute(Map<String, String> response) {
      super.onPostExecute(response);
      handleResponse(response);
    }

    public abstract void handleResponse(Map<String, String> response);
  }

  public static String getPreferredActivityId(Context context) {
    String activityId;
    SharedPreferences prefs;
    prefs = Singletons.getSharedPreferences(context);
    activityId = prefs.getString(KEY_ACTIVITY_ID, DEFAULT_ACTIVITY_ID);
    return activityId;
  }

  public static String getPreferredCustomName(Context context) {
    String customName;
    SharedPreferences prefs = Singletons.getSharedPreferences(context);
    // Falls back to a string resource when no custom name was saved.
    customName = prefs.getString(KEY_CUSTOM_ACTIVITY_NAME, context.getString(R.string.activity_custom_default));
    return customName;
  }

  Metrics metrics;
  @Override
  protected void onStart() {
    // Reports a screen view on every onStart, not only on first creation.
    metrics.screenShown();
    super.onStart();
  }
}
