/*
 * Runs SelveRaHelper under Robolectric against the bible.db asset, copied to the helper's own
 * database path. Before each test, setUp clears the helper's singleton field, resets the AppState
 * flags and deletes the database files, so every test begins at a first start. prepare() runs the
 * helper's startup with AsyncTask work executed inline and the main looper drained, and open()
 * also takes a connection, as a screen would. The tests read results through the helper's cursors,
 * or by opening the file directly for counts and for dropping tables.
 */
package selvera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import catholique.bible.AppState;
import catholique.bible.util.BibleTextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Robolectric supplies the application context, its assets and a working SQLite, so the helper's
 * database code runs on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SelveRaHelperTest {

    /** The helper's own path, relative to the working directory (target/device). */
    private static final String DB = "data/data/catholique.bible/databases/bible.db";

    /**
     * Replaced in setUp before every test with the Robolectric application.
     */
    private Context context;
    /**
     * The default preferences, where the tests look for the helper's startup flags "kpbegtFelici",
     * "isUpgraded" and "bookTotal".
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The singleton and AppState outlive a test inside Robolectric's sandbox.
        Field instance = SelveRaHelper.class.getDeclaredField("instance");
        // Reflection can then write the field whatever its declared access.
        instance.setAccessible(true);
        // A null static field means the next getInstance cannot hand back a helper left over from
        // an earlier test.
        instance.set(null, null);
        // Reset so that a test checking databaseReady only passes if this test's own startup set
        // it.
        AppState.databaseReady = false;
        AppState.blessingAttempts = 0;

        // mkdirs comes first because listFiles returns null for a missing directory, which would
        // make the loop throw on a fresh run.
        File dir = new File(DB).getParentFile();
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();  // the file with its -wal and -shm
        context = RuntimeEnvironment.getApplication();
        prefs = BibleTextUtils.INSTANCE.getPreferences(context);
    }

    /** Starts the helper as the app does and runs its background work and the main looper. */
    private SelveRaHelper prepare() {
        // AsyncTask work then runs on the calling thread, so it has finished by the time
        // prepareDatabase returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SelveRaHelper helper = SelveRaHelper.getInstance(context);
        helper.prepareDatabase();
        // Anything the background work posted to the main thread only runs when the paused looper
        // is drained; without this, the assertions would run before it.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /**
     * Reads column 0 of the first row only, so it suits single-value queries such as count(*);
     * try-with-resources closes the cursor.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Prepares the helper and opens its database, as a screen does before its queries. */
    private SelveRaHelper open() {
        SelveRaHelper helper = prepare();
        helper.openDatabase();
        return helper;
    }

    /**
     * Starts with moveToFirst, so the cursor's incoming position does not matter; it closes the
     * cursor itself.
     */
    private static List<String> texts(Cursor c) {
        List<String> out = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("texto")));
        c.close();
        return out;
    }

    @Test
    public void firstStartCopiesTheAsset() {
        prepare();

        assertTrue(new File(DB).isFile());
        assertTrue(AppState.databaseReady);
        assertTrue(prefs.getBoolean("kpbegtFelici", false));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        // bookTotal must equal the real number of rows in libros after the copy.
        assertEquals(count(db, "SELECT count(*) FROM libros"), prefs.getInt("bookTotal", 0));
        db.close();
    }

    @Test
    public void upgradeLoadsBlessSqlOnce() throws Exception {
        // Installs the asset and then drops bless, so the helper meets an existing database
        // without that table and has to load bless.sql.
        try (InputStream in = context.getAssets().open("bible.db"); OutputStream out = new FileOutputStream(DB)) {
            in.transferTo(out);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE bless");
        db.close();
        int lines;
        try (InputStream in = context.getAssets().open("bless.sql")) {
            // One row is expected per line; split drops trailing empty strings, so a final newline
            // does not add to the count.
            lines = new String(in.readAllBytes(), "UTF-8").split("\n").length;
        }

        prepare();
        // The singleton is not reset between the two calls; the count below would be doubled if
        // the second start loaded the file again.
        prepare();  // a second start must not load bless.sql again

        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
        db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(lines, count(db, "SELECT count(*) FROM bless"));
        db.close();
    }

    @Test
    public void connectionIsReferenceCounted() {
        SelveRaHelper helper = prepare();
        helper.openDatabase();
        helper.openDatabase();
        // Two opens need two releases: after the first release the connection is still open.
        helper.releaseDatabase();
        assertTrue(helper.isOpen());
        helper.releaseDatabase();
        assertFalse(helper.isOpen());

        helper.openDatabase();
        // close shuts the connection even while a reference is still held.
        helper.close();
        assertFalse(helper.isOpen());
    }

    @Test
    public void booksMapIdsAndNumbersBothWays() {
        SelveRaHelper helper = open();
        assertEquals(3, helper.countBooks());
        assertEquals(2, helper.countChapters(1));
        // Book id 2 has number 20; the number-based methods take 20 and return the id or the name.
        assertEquals(20, helper.getBookNumber(2));
        assertEquals(2, helper.getBookIdByNumber(20));
        assertEquals("Exodus", helper.getBookName(2));
        assertEquals("Leviticus", helper.getBookNameByNumber(30));
        Cursor range = helper.getBooksInRange(2, 3);
        assertEquals(2, range.getCount());
        // getInt(0) with no moveToFirst shows that getBooksInRange returns its cursor already on
        // the first row, here id 2, so the range includes both ends.
        assertEquals(2, range.getInt(0));
        range.close();

        // An unknown id or number yields 0 or null rather than an exception.
        assertEquals(0, helper.countChapters(9));
        assertEquals(0, helper.getBookNumber(9));
        assertEquals(0, helper.getBookIdByNumber(9));
        assertNull(helper.getBookName(9));
        assertNull(helper.getBookNameByNumber(9));
    }

    @Test
    public void readingReturnsChaptersAndVerses() {
        SelveRaHelper helper = open();
        Cursor verses = helper.getChapterVerses(2, 2);
        assertEquals(7, verses.getColumnCount());
        assertEquals(2, verses.getCount());
        verses.moveToFirst();
        assertEquals(1, verses.getInt(verses.getColumnIndexOrThrow("numero")));
        assertEquals(2, verses.getInt(verses.getColumnIndexOrThrow("capitulo")));
        assertEquals(2, verses.getInt(verses.getColumnIndexOrThrow("libro")));
        int id = verses.getInt(0);
        verses.close();

        Cursor chapters = helper.getChapterList(1);
        assertEquals(2, chapters.getCount());
        chapters.close();

        Cursor verse = helper.getVerse(id);
        assertEquals(2, verse.getInt(verse.getColumnIndexOrThrow("libro")));
        String text = verse.getString(verse.getColumnIndexOrThrow("texto"));
        assertTrue(text.startsWith("After this"));
        verse.close();

        // Looks the verse up by book number 20, not by id 2, and must reach the same row as
        // getVerse(id).
        Cursor found = helper.getVerseCursor(20, 2, 1);
        assertEquals(id, found.getInt(0));
        assertEquals(text, found.getString(found.getColumnIndexOrThrow("texto")));
        found.close();
    }

    @Test
    public void searchHighlightsEveryMatchRegardlessOfCase() {
        SelveRaHelper helper = open();
        String mark = "<span style='background-color: #ffe066'><font color='#1a1a1a'>light</font></span>";
        List<String> found = texts(helper.searchChapter(1, 1, "LIGHT"));
        // The upper-case query matches both occurrences of "light", and each one is wrapped in the
        // highlight span and font.
        assertEquals(List.of("And God said: Be " + mark + " made. And " + mark + " was made."), found);

        Cursor none = helper.searchChapter(1, 1, "manna");
        // With no match, the helper returns a closed cursor rather than null.
        assertTrue(none.isClosed());

        assertEquals(1, texts(helper.searchChapter(1, 1, "earth.")).size());
    }

    @Test
    public void favouriteToggles() {
        SelveRaHelper helper = open();
        // Verse ids are passed as strings; each toggle returns the state it leaves behind.
        assertTrue(helper.toggleFavorite("4"));
        assertTrue(helper.isFavorite("4"));
        assertFalse(helper.isFavorite("5"));
        Cursor favourites = helper.getFavoriteVerses();
        assertEquals(1, favourites.getCount());
        assertEquals(4, favourites.getInt(0));
        favourites.close();

        assertFalse(helper.toggleFavorite("4"));
        assertFalse(helper.isFavorite("4"));
        assertEquals(0, helper.getFavoriteVerses().getCount());
    }

    @Test
    public void markTogglesInAnyColour() {
        SelveRaHelper helper = open();
        // The colour given to toggleMark comes back in the "mark" column; toggling again with the
        // same colour removes the mark.
        assertTrue(helper.toggleMark("6", 3));
        assertTrue(helper.isMarked("6"));
        Cursor marked = helper.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(3, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        marked.close();

        assertFalse(helper.toggleMark("6", 3));
        assertFalse(helper.isMarked("6"));
        assertEquals(0, helper.getMarkedVerses().getCount());
    }

    @Test
    public void notesAreSavedUpdatedListedAndDeleted() {
        SelveRaHelper helper = open();
        helper.saveNote(10, 2, 3, "first");
        int id = helper.getNoteId(10, 2, 3);
        // Saving again under the same book, chapter and verse updates the row, so the note id
        // stays the same.
        helper.saveNote(10, 2, 3, "second");
        assertEquals(id, helper.getNoteId(10, 2, 3));
        // getNoteText returns text, date and id joined by "|"; the pipe is escaped because split
        // takes a regular expression.
        String[] note = helper.getNoteText(10, 2, 3).split("\\|");
        assertEquals("second", note[0]);
        assertEquals(String.valueOf(id), note[2]);

        Cursor all = helper.getAllNotes();
        assertEquals(1, all.getCount());
        all.moveToFirst();
        assertEquals(3, all.getInt(all.getColumnIndexOrThrow("numero")));
        // Notes are saved under book number 10, but getAllNotes reports the book id 1 and joins in
        // the verse text.
        assertEquals(1, all.getInt(all.getColumnIndexOrThrow("libro")));
        assertTrue(all.getString(all.getColumnIndexOrThrow("texto")).startsWith("And he blessed"));
        assertEquals("second", all.getString(all.getColumnIndexOrThrow("notas")));
        // The date column holds the stored date formatted by formatDate and wrapped in
        // parentheses.
        assertEquals("(" + BibleTextUtils.INSTANCE.formatDate(note[1]) + ")", all.getString(all.getColumnIndexOrThrow("date")));
        all.close();

        helper.deleteNote(id);
        assertEquals(0, helper.getNoteId(10, 2, 3));
        assertNull(helper.getNoteText(10, 2, 3));
    }

    @Test
    public void commentaryStartsAtItsVerse() {
        SelveRaHelper helper = open();
        assertTrue(helper.getCommentary(20, 2, 1).startsWith("A man of the house of Levi"));
        assertNull(helper.getCommentary(20, 2, 2));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        // A second connection to the same file works while the helper holds its own.
        assertTrue(helper.tableExists(db, "comentarios"));
        db.execSQL("DROP TABLE comentarios");
        assertFalse(helper.tableExists(db, "comentarios"));
        db.close();
        // Once the table is gone, getCommentary returns null rather than throwing.
        assertNull(helper.getCommentary(20, 2, 1));
    }

    @Test
    public void subheadingOfAVerse() {
        SelveRaHelper helper = open();
        assertEquals("The birth of Moses", helper.getSubheading(20, 2, 1));
        assertNull(helper.getSubheading(20, 2, 2));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE cabezales");
        db.close();
        // Dropping cabezales likewise turns a found subheading into null.
        assertNull(helper.getSubheading(20, 2, 1));
    }

    @Test
    public void blessingGoesRoundEveryRowBeforeRepeating() {
        SelveRaHelper helper = open();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            List<String> blessing = helper.getRandomBlessing();
            assertEquals(5, blessing.size());
            // Each blessing is five strings: the key joins elements 1, 2 and 0, element 3 is the
            // book name and element 4 the verse text; a repeated key fails add.
            assertTrue(seen.add(blessing.get(1) + ":" + blessing.get(2) + ":" + blessing.get(0)));
            if (blessing.get(1).equals("1") && blessing.get(2).equals("1")) {
                assertArrayEquals(new String[] {"3", "1", "1", "Genesis", "And God said: Be light made. And light was made."},
                        blessing.toArray());
            }
        }
        assertEquals(Set.of("1:1:3", "1:2:3", "2:2:2"), seen);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        // After three draws from a table of three rows, every row has sent set to 1.
        assertEquals(3, count(db, "SELECT count(*) FROM bless WHERE sent = 1"));
        db.close();
    }
}
