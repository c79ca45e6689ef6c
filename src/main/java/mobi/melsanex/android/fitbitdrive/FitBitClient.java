/*
 * Talks to the FitBit web API over OAuth 2. Authorization takes two steps. First,
 * loadAuthorizationUrl builds the authorize address on a background task and opens
 * AuthorizationActivity with it. Later, handleAuthResponse reads the access token from the
 * redirect and stores it in shared preferences, which hold the only token state. Each request
 * reads that token for a Bearer header; postDriveActivity maps the HTTP status to a PostStatus and
 * clears the token on 401, while getAvailableActivities walks the activity catalog JSON and keeps
 * only transportation entries.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.BaseApi;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.exceptions.OAuthConnectionException;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthConfig;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.SignatureType;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.melsanex.android.analytics.Metrics;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitBitClient {

  private static final String OAUTH_ACCESS_TOKEN_URL = "https://api.fitbit.com/oauth2/token";
  private static final String OAUTH_AUTHORIZE_URL = "https://www.fitbit.com/oauth2/authorize";
  private static final String OAUTH_CONSUMER_KEY = "YOUR_CLIENT_ID";
  private static final String OAUTH_CONSUMER_SECRET = "YOUR_CLIENT_SECRET";

  private static final String TAG = FitBitClient.class.getSimpleName();
  private static final String OAUTH_TOKEN = "oauth_token";
  private static final String BASE_URL = "https://api.fitbit.com";

  private final OAuth20Service fitbitService;
  private SharedPreferences prefs;
  /**
   * The category id whose activities, including those in its subcategories, are collected by
   * findActivitiesFromJSONObjectRecursive.
   */
  private static final String ACTIVITY_CATEGORY_TRANSPORTATION = "26";
  private Metrics metrics;

  FitBitClient(Context context) {
    metrics = Metrics.getMetrics(context, "FitBitClient");
    prefs = Singletons.getSharedPreferences(context);
    OkHttpClient client = new OkHttpClient.Builder().build();
    fitbitService = constructService(client);
  }

  @NonNull
  private OAuth20Service constructService(OkHttpClient client) {
    // The "token" response type asks for the access token to come back directly on the redirect to
    // the callback, where handleAuthResponse picks it up; no code exchange follows.
    return new ServiceBuilder()
        .apiKey(OAUTH_CONSUMER_KEY)
        .apiSecret(OAUTH_CONSUMER_SECRET)
        .httpClient(new OkHttpHttpClient(client))
        .signatureType(SignatureType.QueryString)
        .callback("drivebit://drivebit/")
        .responseType("token")
        .scope("activity")
        .build(new FitbitApi());
  }

  /**
   * Both OAuth endpoints go through address(), so the fitbit.address property redirects
   * authorization as well as API calls.
   */
  private static class FitbitApi implements BaseApi<OAuth20Service> {
    @Override
    public OAuth20Service createService(OAuthConfig config) {
      return new OAuth20Service(new DefaultApi20() {
        @Override
        public String getAccessTokenEndpoint() {
          return address(OAUTH_ACCESS_TOKEN_URL);
        }

        @Override
        protected String getAuthorizationBaseUrl() {
          return address(OAUTH_AUTHORIZE_URL);
        }
      }, config);
    }
  }

  /**
   * The system property fitbit.address, when set, takes the place of the scheme and host of each
   * FitBit address, e.g. to point the app at a stand-in on this machine.
   */
  private static String address(String url) {
    String address = System.getProperty("fitbit.address");
    // The anchored pattern replaces only the scheme and host, so the path and query, e.g.
    // "/oauth2/token", are kept.
    return address == null ? url : url.replaceFirst("^https://[^/]+", address);
  }

    /**
     * Building the URL runs off the main thread in OAuthRequestTokenTask; the task then starts
     * AuthorizationActivity or shows an error dialog on its own.
     */
    public void loadAuthorizationUrl(Activity activity) {
        Log.i(TAG, "Starting task to retrieve request token.");
        OAuthRequestTokenTask task = new OAuthRequestTokenTask(activity);
        task.execute();
    }

  void handleAuthResponse(Intent intent, Activity activityToFinish) {
    Uri uri = intent.getData();
        Log.i(TAG, "Retrieving Access Token");
        handleAuthResponse(uri, activityToFinish);
    }

    /**
     * The token may come back in the fragment, e.g. ".../#access_token=X&...". getQueryParameter
     * cannot see a fragment, so "/#" is turned into "/?" and the string parsed again.
     */
    private synchronized void handleAuthResponse(Uri uri, Activity activityToFinish) {
        String access_token = uri.getQueryParameter("access_token");
        if(TextUtils.isEmpty(access_token)) {
            access_token = Uri.parse(uri.toString().replace("/#", "/?")).getQueryParameter("access_token");
        }
        try {
            prefs.edit().putString(OAUTH_TOKEN, access_token).apply();
            // Both flags clear the activities above ConnectActivity so the authorization screens
            // are not left on the back stack; CLEAR_TASK is only available from Honeycomb on.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP;
            activityToFinish.startActivity(new Intent(activityToFinish, ConnectActivity.class).addFlags(flags));
            Log.i(TAG, "OAuth stage two ok.");
        } catch (Exception e) {
            Log.e(TAG, "OAauth stage two error!", e);
        }
        // Runs whether or not storing the token threw, so the caller's screen always closes.
        activityToFinish.finish();
    }

  void deAuthorize() {
    // After removal, getAccessToken falls back to "", so isAuthorized reports false.
    prefs.edit().remove(OAUTH_TOKEN).apply();
  }

  public boolean isAuthorized() {
    return !TextUtils.isEmpty(getAccessToken());
  }

  @NonNull
  private String getAccessToken() {
    return prefs.getString(OAUTH_TOKEN, "");
  }

  PostResponse postDriveActivity(long startTime, long duration, Integer preferredActivityId, String activityName) {
    // Both formats use the device's default time zone; a start at 7:05 local time is sent as
    // "07:05".
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date(startTime);
    String startTimeParam = timeFormat.format(date);
    String dateParam = dateFormat.format(date);

    String activityParamStatement;
    // preferredActivityId must be non-null here. The custom id sends a free-form name with zero
    // calories, e.g. "Car ride" becomes "activityName=Car%20ride&manualCalories=0"; any other id
    // is sent as "activityId=<id>".
    if(PreferencesActivity.CUSTOM_ACTIVITY_ID.equals(preferredActivityId.toString())) { //Distinguish between database activity to put in activityId, and custom driving.
      activityParamStatement = String.format("activityName=%s&manualCalories=%d", Uri.encode(activityName), 0);
    } else {
      activityParamStatement = String.format("activityId=%s", preferredActivityId);
    }

    // The duration goes out in raw milliseconds, matching the durationMillis parameter.
    String paramsString = String.format("?%s&date=%s&startTime=%s&durationMillis=%d",
      activityParamStatement,
      Uri.encode(dateParam),
      Uri.encode(startTimeParam),
      duration);

    OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, address(BASE_URL) + "/1/user/-/activities.json" + paramsString, fitbitService.getConfig());
    signRequest(oAuthRequest);
    Response response;
    try {
      // Only connection failures are caught and returned as FAILURE_IO with the exception
      // attached; other runtime failures reach the caller.
      response = oAuthRequest.send();
    } catch (OAuthConnectionException e) {
      metrics.exception("Post failure: OauthException", e);
      return new PostResponse(PostStatus.FAILURE_IO, e);
    }
    int responseCode = response.getCode();
    // Only the status code is used, so the body is closed unread to release the connection.
    IOUtils.closeQuietly(response.getStream());
    PostResponse postResponse;
    // Order matters: 401, 407 and 408 are checked before the general 4xx range. For example 404
    // gives FAILURE_CLIENT, 503 gives FAILURE_SERVER, and 302 falls through to FAILURE_UNKNOWN.
    if (isResponseCodeGood(responseCode)) {
      metrics.event("fitbitclient", "postActivity", "success");
      postResponse = new PostResponse(PostStatus.SUCCESS);
    } else if (401 == responseCode) {
      metrics.event("fitbitclient", "postActivity", "unauthorized");
      deAuthorize();
      postResponse = new PostResponse(PostStatus.FAILURE_AUTH);
    } else if ((407 == responseCode) || (408 == responseCode)) {
      metrics.event("fitbitclient", "postActivity", "proxyOrTimeout");
      postResponse = new PostResponse(PostStatus.FAILURE_IO);
    } else if ((400 <= responseCode) && (499 > responseCode)) {
      metrics.event("fitbitclient", "postActivity", "clientError");
      postResponse = new PostResponse(PostStatus.FAILURE_CLIENT);
    } else if ((500 <= responseCode)) {
      metrics.event("fitbitclient", "postActivity", "serverError");
      postResponse = new PostResponse(PostStatus.FAILURE_SERVER);
    } else {
      metrics.event("fitbitclient", "postActivity", "errorUnknown");
      postResponse = new PostResponse(PostStatus.FAILURE_UNKNOWN);
    }
    return postResponse;
  }

  public static enum PostStatus {
    SUCCESS,
    FAILURE_SERVER,
    FAILURE_AUTH,
    FAILURE_CLIENT,
    FAILURE_UNKNOWN,
    FAILURE_IO
  }

  /**
   * The outcome of one post. The reason is filled in only on the connection-failure path and is
   * null otherwise.
   */
  public static class PostResponse {
    public final PostStatus status;
    public final Exception reason;

    PostResponse(PostStatus status) {
      this(status, null);
    }
    PostResponse(PostStatus status, Exception reason) {
      this.status = status;
      this.reason = reason;
    }

    public boolean success() {
      return PostStatus.SUCCESS.equals(status);
    }
  }

  private void signRequest(OAuthRequest oAuthRequest) {
    // If no token is stored, the header carries an empty bearer value.
    oAuthRequest.addHeader("Authorization", "Bearer " + getAccessToken());
  }

  /**
   * Returns activity id to name for transportation activities, in catalog order. A non-2xx status
   * throws IOException without reading the body.
   */
  Map<String, String> getAvailableActivities() throws OAuthConnectionException, IOException, JSONException {
    OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET, address(BASE_URL) + "/1/activities.json", fitbitService.getConfig());
    signRequest(oAuthRequest);

    Response response = oAuthRequest.send();
    int responseCode = response.getCode();

    if (!isResponseCodeGood(responseCode)) {
      String details = String.format("Server response was %d", responseCode);
      Log.e(TAG, details);
      throw new IOException(details);
    }
    InputStream inputStream = response.getStream();
    String responseString;
    try {
      responseString = IOUtils.toString(inputStream);
    } finally {
      inputStream.close();
    }
    JSONObject responseJson = new JSONObject(responseString);
    return findActivitiesFromJSONObjectRecursive(responseJson);
  }

  @NonNull
  private OAuth2AccessToken getOAuthAccessToken() {
    return new OAuth2AccessToken(getAccessToken());
  }

  private boolean isResponseCodeGood(int responseCode) {
    return responseCode >= 200 && responseCode < 300;
  }

  /**
   * Dispatches on the keys present: the root's "categories" array is walked entry by entry. A
   * category, which has "activities", contributes only when its id equals the transportation id;
   * its own activities and each subcategory's activities are then gathered. A leaf with name, id
   * and hasSpeed yields one id-to-name pair. Anything else, including an empty object, yields an
   * empty map.
   */
  private Map<String, String> findActivitiesFromJSONObjectRecursive(JSONObject jsonObject) throws JSONException {
    Map<String, String> map;
    if (jsonObject.length() == 0) {
      map = new LinkedHashMap<>();
    } else if (jsonObject.has("categories")) {
      map = findActivitiesFromJSONArrayRecursive(jsonObject.getJSONArray("categories"));
    } else if (jsonObject.has("activities")) {
      map = new LinkedHashMap<>();
      String id = jsonObject.getString("id");
      if (ACTIVITY_CATEGORY_TRANSPORTATION.equals(id)) {
        map.putAll(findActivitiesFromJSONArrayRecursive(jsonObject.getJSONArray("activities")));
        JSONArray subCategories = jsonObject.optJSONArray("subCategories");
        for (int i = 0; subCategories != null && i < subCategories.length(); i++) {
          map.putAll(findActivitiesFromJSONArrayRecursive(subCategories.getJSONObject(i).getJSONArray("activities")));
        }
      }
    } else if (jsonObject.has("name") && jsonObject.has("id") && jsonObject.has("hasSpeed")) {
      map = new LinkedHashMap<>();
      map.put(jsonObject.getString("id"), jsonObject.getString("name"));
    } else {
      map = new LinkedHashMap<>();
    }
    return map;
  }

  private Map<String, String> findActivitiesFromJSONArrayRecursive(JSONArray jsonArray) throws JSONException {
    // When an id repeats, the later name replaces the earlier one, but the LinkedHashMap keeps the
    // key's first position.
    Map<String, String> response = new LinkedHashMap<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject o = jsonArray.getJSONObject(i);
      response.putAll(findActivitiesFromJSONObjectRecursive(o));
    }
    return response;
  }

    /**
     * Builds the authorization intent off the main thread and delivers it in onPostExecute on the
     * main thread.
     */
    private class OAuthRequestTokenTask extends AsyncTask<Void, Void, Intent> {
        Activity activity;

        OAuthRequestTokenTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Intent doInBackground(Void... voids) {
            // Stays null if getAuthorizationUrl or intent building throws; onPostExecute treats
            // null as failure.
            Intent intent = null;
            try{
                String retrieveRequestTokenUrl = fitbitService.getAuthorizationUrl();
                Uri uri = Uri.parse(retrieveRequestTokenUrl);
                intent = new Intent(activity, AuthorizationActivity.class).setData(uri).
                        setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_FROM_BACKGROUND);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't retrieveRequestToken", e);
            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent launchIntent) {
            // On failure the dialog offers the system date and time settings as the one follow-up
            // action.
            if (launchIntent == null) {
                new AlertDialog.Builder(activity)
                    .setTitle("Couldn't connect to FitBit")
                    .setMessage(R.string.connection_issue)
                    .setNeutralButton("Date & Time Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                        }
                    })
                    .show();
            }else {
                activity.startActivity(launchIntent);
            }
        }
    }
}
