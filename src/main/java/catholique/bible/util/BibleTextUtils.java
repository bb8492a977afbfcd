package catholique.bible.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preferences, text conversion and date formatting shared by the app.
 */
public class BibleTextUtils {

    public static final BibleTextUtils INSTANCE = new BibleTextUtils();

    /** The app's preferences: the default shared preferences. */
    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Returns text for the given text mode; "DEFAULT" leaves it unchanged. */
    public String convertText(String text, String mode) {
        return text;
    }

    /**
     * Turns a note's date as saveNote stores it (yyyy-MM-dd HH:mm:ss) into a local, readable date
     * and time. A date in another form is returned as it is.
     */
    public String formatDate(String date) {
        try {
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
