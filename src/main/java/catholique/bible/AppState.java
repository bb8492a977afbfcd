package catholique.bible;

/**
 * State shared across the app.
 */
public class AppState {

    /** Text mode for BibleTextUtils.convertText, from the preference "oboiteuxNecou". */
    public static String textMode = "DEFAULT";

    /** Retry counter of SelveRaHelper.getRandomBlessing. */
    public static int blessingAttempts;

    /** Set when database setup ends. */
    public static boolean databaseReady;
}
