package catholique.bible.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's errors to Android's log.
 */
public class ErrorLogger {

    public static final ErrorLogger INSTANCE = new ErrorLogger();

    public void log(Context context, String tag, String where, String message) {
        Log.e(tag, where + ": " + message);
    }
}
