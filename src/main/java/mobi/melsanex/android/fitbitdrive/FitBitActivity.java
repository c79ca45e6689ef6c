/*
 * A serializable record of one activity to post: its start, duration, activity id and name. create
 * opens a Tape file-backed queue of these records, stored in "postQueue" under the app's files
 * directory.
 */
package mobi.melsanex.android.fitbitdrive;

import android.content.Context;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class FitBitActivity implements Serializable {

  private static final long serialVersionUID = 9095862834346325177L;
  public long startTime;
  public long duration;
  public int activityId;
  public String activityName;

  public FitBitActivity(long startTime, long duration, int activityId, String activityName) {
    this.startTime = startTime;
    this.duration = duration;
    this.activityId = activityId;
    this.activityName = activityName;
  }

  /**
   * The queue is file-backed, so entries written through it survive process restarts;
   * ActivityConverter handles reading and writing each entry.
   */
  public static ObjectQueue<FitBitActivity> create(Context context) throws IOException {
    return new FileObjectQueue<>(
      new File(context.getFilesDir(), "postQueue"),
      new ActivityConverter());
  }


}
