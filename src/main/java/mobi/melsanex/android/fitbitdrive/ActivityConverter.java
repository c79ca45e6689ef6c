/*
 * Serializes FitBitActivity entries with standard Java object serialization so the Tape file queue
 * can store them; from decodes one entry and toStream writes one.
 */
package mobi.melsanex.android.fitbitdrive;

import android.util.Log;

import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

class ActivityConverter implements FileObjectQueue.Converter<FitBitActivity> {

    @Override
    public FitBitActivity from(byte[] bytes) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(bytes));

        // Stays null if the class can't be resolved: that case is logged and null is returned,
        // while an IOException from readObject propagates.
        FitBitActivity postedActivity = null;
        try {
            postedActivity = (FitBitActivity) ois.readObject();
        } catch (ClassNotFoundException e) {
            Log.e(PostActivityService.TAG,
                    "Couldn't convert incoming serialized activity object", e);
        }

        return postedActivity;
    }

    @Override
    public void toStream(FitBitActivity activity, OutputStream outputStream)
            throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(outputStream);
        oos.writeObject(activity);
        // Pushes the buffered bytes into outputStream, which is left open.
        oos.flush();
    }
}
