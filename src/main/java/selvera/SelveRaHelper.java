/*
 * Manages one SQLite Bible database file kept at a fixed path in the app's data folder. At
 * startup, prepareDatabase checks that the file opens. If it does not, a background task copies
 * the bundled asset; otherwise the task loads the bless table from a bundled SQL script, and then
 * the task flags readiness in preferences and AppState. Reads and writes share the single
 * `database` handle, which openDatabase and releaseDatabase count so nested users share one
 * connection. Book lookups are cached in SharedPreferences, and returned verse, book-name and
 * commentary text passes through BibleTextUtils.convertText in AppState.textMode. Many methods use
 * `database` directly and need it opened first.
 */
package selvera;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import catholique.bible.AppState;
import catholique.bible.R;
import catholique.bible.util.BibleTextUtils;
import catholique.bible.util.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Although it extends SQLiteOpenHelper, onCreate and onUpgrade are empty and the queries here go
 * through the `database` field opened by path, not through the helper's own database getters.
 */
public class SelveRaHelper extends SQLiteOpenHelper {

    private Context context;
    /**
     * Mirrors the "isUpgraded" preference. It is re-read from preferences before use in
     * createBlessTable and getRandomBlessing, because the background setup task can change that
     * preference after construction.
     */
    private boolean             upgraded;

    /**
     * Created lazily by getInstance; later getInstance calls return this object whatever context
     * they pass.
     */
    private static SelveRaHelper instance;	
    /**
     * Null until the first successful openDatabase. After releaseDatabase closes it, the field
     * still holds the closed object, which is why callers test isOpen as well as null.
     */
    private SQLiteDatabase database;

    private final BibleTextUtils textUtils = BibleTextUtils.INSTANCE;
    private final ErrorLogger	 logger = ErrorLogger.INSTANCE;

    private SharedPreferences    prefs;
    /**
     * Number of openDatabase calls not yet matched by releaseDatabase; only the step from 0 to 1
     * opens the file and only the step from 1 to 0 closes it.
     */
    private AtomicInteger        openCount = new AtomicInteger();

    /**
     * Reads preferences once, sets AppState.textMode from "oboiteuxNecou" (default "DEFAULT"),
     * which every convertText call here then uses, and passes schema version 1 to the superclass.
     */
    public SelveRaHelper(Context context) {
        super(context, "bible.db", null, 1);

        this.context = context;
        prefs	= textUtils.getPreferences(context);
        upgraded	= prefs.getBoolean("isUpgraded", false);
        AppState.textMode = prefs.getString("oboiteuxNecou", "DEFAULT");

        // Called for its side effect: it creates the app's databases folder when missing.
        context.getDatabasePath("bible.db");
    }

    /** singleton */
    public static synchronized SelveRaHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SelveRaHelper(context);
        }
        return instance;
    }

    /**
     * Streams the asset "bible.db" over the file at the fixed path in 1 KB chunks, replacing any
     * existing file. An IOException is logged and rethrown as an Error, which ends the background
     * setup task instead of leaving it half done silently.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream in = context.getAssets().open("bible.db");

            OutputStream out = new FileOutputStream("data/data/catholique.bible/databases/bible.db");

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer))>0){
                out.write(buffer, 0, length);
            }

            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            logger.log(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Decodes the whole stream as UTF-8 into one string using a 2K-character buffer; the input
     * stream is closed in finally, even when reading fails.
     */
    private static String readStream(InputStream is) throws IOException	{
        Writer writer = new StringWriter();

        char[] buffer = new char[2*1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Returns true only when the path is an existing regular file that SQLite opens read-write. A
     * SQLiteException is logged and leaves _db null, so the result is false. A successful open
     * also sets the file's locale and stamps version 1 before closing.
     */
    private boolean isDatabaseValid() {

        boolean exists = true;

        SQLiteDatabase _db = null;

        try {
            File path = new File("data/data/catholique.bible/databases/bible.db");

            if (path.exists() && !path.isDirectory()) {

                _db = SQLiteDatabase.openDatabase(
                        "data/data/catholique.bible/databases/bible.db",
                        null,
                        SQLiteDatabase.OPEN_READWRITE);

                _db.setLocale(Locale.getDefault());
                _db.setLockingEnabled(true);
                _db.setVersion(1);
            } else
                exists = false;

        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (_db != null)
            _db.close();

        if (_db == null)
            return false;
        else return exists;
    }

    /**
     * Runs only while "isUpgraded" is false. It creates the bless table and executes bless.sql
     * inside one transaction on the shared handle. In the finally block it commits, releases the
     * handle and stores "isUpgraded" as true; because that happens in finally, the flag is also
     * set after an IOException.
     */
    private void createBlessTable() {

        upgraded = prefs.getBoolean("isUpgraded", false);

        if (!upgraded) try	{
            // Raises the open counter; the releaseDatabase in finally balances it.
            openDatabase();
            database.beginTransactionNonExclusive();

            database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

            String SQL_BLESS_DATA = readStream(context.getResources().getAssets().open("bless.sql"));
            Scanner sc = new Scanner(SQL_BLESS_DATA);
            // Each line of bless.sql goes to execSQL on its own, so every statement in the script
            // must fit on a single line.
            while (sc.hasNextLine())	{
                    String line = sc.nextLine();
                    database.execSQL(line);

            }
            sc.close();

        } catch (IOException e) {
            logger.log(context, "DB Helper", "Add update", "Error: " + e);
            e.printStackTrace();
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
            releaseDatabase();

            prefs.edit().putBoolean("isUpgraded", true).apply();
        }
    }

    /// Beginning of database manipulation

    public void openDatabase()	{
        // Only the first of nested calls opens the file. WAL journal mode lets readers keep
        // working while a write transaction is open. A failed open is logged and leaves `database`
        // as it was.
        if (openCount.incrementAndGet() == 1) try {
            database = SQLiteDatabase.openDatabase(
    			"data/data/catholique.bible/databases/bible.db",
        		null,
        		SQLiteDatabase.OPEN_READWRITE);
        		database.execSQL("PRAGMA journal_mode=WAL;");
        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Open db", "Error: " + e);
        }
    }

    /**
     * Closes only when the last holder releases. The counter is decremented even when `database`
     * is null.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0 && database != null)
            database.close();
    }

    public boolean isOpen() {
    	// checking if database is open
    	return database != null && database.isOpen();
    }

    /**
     * Returns 0 when the handle was never opened. It does not open the database itself, so call it
     * between openDatabase and releaseDatabase.
     */
    public int countBooks()	{
    	// get total books count. needs db open and release outside
    	int count = 0;
    	if (database != null)	{
    		Cursor c = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);

    		if (c != null && c.moveToFirst())	{
    			count = c.getInt(0);
    		}

    		if (c != null) {
    			c.close();
    		}
    	}
    	return count;
    }

    /**
     * Caches the chapter count under "hfoulerMourant_" plus the book id. A stored 0 reads as "not
     * cached", so a book whose query yields 0 is queried on every call. It opens the database when
     * needed and leaves it open for later calls.
     */
    public int countChapters(int book)	{
    	// get chapters count in book, cached in preferences
    	int count = prefs.getInt("hfoulerMourant_" + book, 0);

    	if (count == 0) {

    		if (database == null || !database.isOpen()) openDatabase();

    		if (database != null && database.isOpen())	{

    			Cursor c = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);

    			if (c != null && c.moveToFirst())	{
    				count = c.getInt(0);
    				prefs.edit().putInt("hfoulerMourant_" + book, count).apply();
    			}

    			if (c != null) {
    				c.close();
    			}
    		}
    	}
    	return count;
    }

    /**
     * Maps a libros _id to its book_number and caches it under "llheriParticu_" plus the id; 0
     * means no row was found or the database could not be opened.
     */
    public int getBookNumber(int bookId)	{
		int number = prefs.getInt("llheriParticu_" + bookId, 0);

		if (number == 0) {

			if (database == null || !database.isOpen()) openDatabase();

			if (database != null && database.isOpen())	{

				Cursor c = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);

				if (c != null && c.moveToFirst())	{
					number = c.getInt(0);
					prefs.edit().putInt("llheriParticu_" + bookId, number).apply();
				}

				if (c	!= null)	{
					c.close();
				}
			}
		}
		return number;
    }

	/**
	 * Reverse of getBookNumber, cached under "genvelMetabli_" plus the number. getVerseCursor, and
	 * through it getAllNotes and getRandomBlessing, rely on it to turn a book_number into the
	 * libro value stored in versiculos.
	 */
	public int getBookIdByNumber(int number)	{
		int id = prefs.getInt("genvelMetabli_" + number, 0);

		if (id == 0) {

			if (database == null || !database.isOpen()) openDatabase();

			if (database != null && database.isOpen())	{

				Cursor c = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + number, null);

				if (c != null && c.moveToFirst())	{
					id = c.getInt(0);
					prefs.edit().putInt("genvelMetabli_" + number, id).apply();
				}

				if (c	!= null)	{
					c.close();
				}
			}
		}
		return id;
	}

    /**
     * The name is cached after conversion, so later calls return it in whatever AppState.textMode
     * was active when it was first cached. Returns null when no row matches and nothing is cached.
     */
    public String getBookName(int book) {

		String name = prefs.getString("ncinquieEffraye_" + book, null);

		if (name == null) {

			if (database == null || !database.isOpen()) openDatabase();

			if (database != null && database.isOpen())	{

				Cursor c = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + book, null);

				if (c != null && c.moveToFirst())	{
					name = textUtils.convertText(c.getString(0), AppState.textMode);
					prefs.edit().putString("ncinquieEffraye_" + book, name).apply();
				}

				if (c != null) {
					c.close();
				}
			}
		}
        return name;
    }

	/**
	 * Same as getBookName but keyed by book_number and cached under "ppreseModest_" plus the
	 * number.
	 */
	public String getBookNameByNumber(int book)	{

		String name = prefs.getString("ppreseModest_" + book, null);

		if (name == null) {

			if (database == null || !database.isOpen()) openDatabase();

			if (database != null && database.isOpen())	{
				Cursor c = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book, null);

				if (c != null && c.moveToFirst())	{
					name = textUtils.convertText(c.getString(0), AppState.textMode);
					prefs.edit().putString("ppreseModest_" + book, name).apply();
				}

				if (c != null) {
					c.close();
				}
			}
		}
		return name;
	}

	/**
	 * Uses `database` directly, so it must already be open. It copies every verse of the chapter
	 * into an in-memory MatrixCursor with texto converted for the current text mode. The result
	 * therefore stays readable after the database is released. There is no ORDER BY, so rows come
	 * back in the order SQLite returns them.
	 */
	public Cursor getChapterVerses(int book, int chapter)	{

		prefs = textUtils.getPreferences(context);

		MatrixCursor c = new MatrixCursor(new String[] {
				"_id",
				"numero",
				"capitulo",
				"libro",
				"texto",
				"bis",
				"mark"
		});
		String[] columns = new String[]{	// columns to return
				"_id",
				"numero",
				"capitulo",
				"libro",
				"texto",
				"bis",
				"mark"
		};
		String whereClause = "libro = " + book				+ " AND "	+
				"capitulo = " + chapter;

		Cursor verses = database.query(
				"versiculos",
				columns,
				whereClause,
				null,
				null,
				null,
				null);

		if (verses != null) {
			verses.moveToFirst();

		} else return c;

		// On an empty result, moveToFirst leaves the cursor after the last row, so this loop does
		// not run and an empty MatrixCursor is returned.
		while (!verses.isAfterLast())	{

			String t = verses.getString(verses.getColumnIndexOrThrow("texto"));

			t = textUtils.convertText(t, AppState.textMode);

			int id = verses.getInt(verses.getColumnIndexOrThrow("_id"));
			int verse = verses.getInt(verses.getColumnIndexOrThrow("numero"));
			int chap = verses.getInt(verses.getColumnIndexOrThrow("capitulo"));
			int bk = verses.getInt(verses.getColumnIndexOrThrow("libro"));
			int fav = verses.getInt(verses.getColumnIndexOrThrow("bis"));
			int mark = verses.getInt(verses.getColumnIndexOrThrow("mark"));

			c.addRow(new Object[] {id, verse, chap, bk, t, fav, mark});
			verses.moveToNext();
		}
		verses.close();
		return c;
	}

	/**
	 * Grouping by capitulo yields one row per chapter. The _id column then holds the _id of one
	 * verse from that chapter, as SQLite chooses for non-grouped columns. The cursor is live on
	 * the database, so the caller closes it and must keep the database open while reading.
	 */
	public Cursor getChapterList(int book)	{

		String[] columns = new String[]{	// columns to return
				"_id",
				"capitulo"
		};
		String condition = "libro = " + book;

		Cursor chapters = database.query(
				"versiculos",
				columns,
				condition,
				null,
				"capitulo",
				null,
				null,
				null);

		if (chapters != null) {
			chapters.moveToFirst();
		}

		return chapters;
	}

	/**
	 * Looks a verse up by its versiculos _id. Unlike the other verse queries it has no mark
	 * column, and the text is returned unconverted.
	 */
	public Cursor getVerse(int id)	{

		String[] columns = new String[]{	// columns to return
				"_id",
				"numero",
				"capitulo",
				"libro",
				"texto",
				"bis"
		};
		String condition = "_id = " + id;

		Cursor verse = database.query(
				"versiculos",
				columns,
				condition,
				null,
				null,
				null,
				null);

		if (verse != null) {
			verse.moveToFirst();
		}

		return verse;
	}

	/**
	 * BETWEEN is inclusive, so fromId 1 and toId 3 yield up to three books. It opens the database
	 * if needed and returns null when the database could not be opened.
	 */
	public Cursor getBooksInRange(int fromId, int toId)	{

			String[] columns = new String[]{	// columns to return
					"_id",
					"nombre"
			};
			String condition = "_id BETWEEN " + fromId + " AND " + toId;

			Cursor books = null;

			if (database == null || !database.isOpen()) openDatabase();

			if (database != null && database.isOpen())	{

				books = database.query(
						"libros",
						columns,
						condition,
						null,
						null,
						null,
						null);

				if (books != null) {
					books.moveToFirst();
				}
			}
			return books;
	}

	/**
	 * bk is a book_number, translated to the libro value through getBookIdByNumber before the
	 * query. The returned cursor is positioned on the first match and its texto is not converted.
	 */
	public Cursor getVerseCursor(int bk, int chap, int vers)	{

		int book = getBookIdByNumber(bk);

		String[] columns = new String[]{	// columns to return
				"_id",
				"numero",
				"capitulo",
				"libro",
				"texto",
				"bis",
				"mark"
		};
		String condition = "libro = " + book + " AND "
						+ "capitulo = " + chap + " AND "
						+ "numero = " + vers;

		Cursor verse = database.query(
				"versiculos",
				columns,
				condition,
				null,
				null,
				null,
				null);

		if (verse != null) {
			verse.moveToFirst();
		}

		return verse;
	}

	/**
	 * Highlights a search word in one chapter. Each colour resource is masked to its RGB part for
	 * the HTML attributes; for example 0xFFAA3322 becomes "aa3322". Matching runs on the already
	 * converted text from getChapterVerses.
	 */
	public Cursor searchChapter(int book, int chapter, String word)	{

        int       fc = ContextCompat.getColor(context, R.color.xmenvirParab);
        String hexFontColor = Integer.toHexString(fc & 0x00ffffff);

        int       bc = ContextCompat.getColor(context, R.color.tvousmGivoj);
        String hexBGColor = Integer.toHexString(bc & 0x00ffffff);

        MatrixCursor c = new MatrixCursor(new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        });

        int count = 0;

        Cursor verses = getChapterVerses(book, chapter);

        if (verses != null) {
            verses.moveToFirst();

        } else return c;

        while (!verses.isAfterLast())	{

            String dbt = verses.getString(verses.getColumnIndexOrThrow("texto"));

            // highlight every case-insensitive match of the searched word
            String t = dbt.replaceAll(
                    "(?i)" + Pattern.quote(word),
                    "<span style='background-color: #" + hexBGColor + "'>" +
                            "<font color='#" + hexFontColor + "'>" + "$0" +
                            "</font></span>");

            int id = verses.getInt(verses.getColumnIndexOrThrow("_id"));
            int verse = verses.getInt(verses.getColumnIndexOrThrow("numero"));
            int chap = verses.getInt(verses.getColumnIndexOrThrow("capitulo"));
            int bk = verses.getInt(verses.getColumnIndexOrThrow("libro"));
            int fav = verses.getInt(verses.getColumnIndexOrThrow("bis"));
            int mark = verses.getInt(verses.getColumnIndexOrThrow("mark"));

            // A verse is kept only when the replacement changed its text, which means the word
            // occurred at least once. An empty word matches at every position, so every verse
            // changes and is returned.
            if (!t.equals(dbt))	{
                c.addRow(new Object[] {id, verse, chap, bk, t, fav, mark});
                count++;
            }
            verses.moveToNext();
        }
        verses.close();
        // With no matches the caller receives an empty, already closed cursor rather than null.
        if (count == 0) c.close();
		return c;
	}

	/** verses with a mark */
    public Cursor getMarkedVerses ()    {

        String[] columns = new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        Cursor c = database.query(
                    "versiculos", columns,
                    "mark != 0",
                    null, null, null, null );

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // favorite verses
    public Cursor getFavoriteVerses()	{

    	String[] columns = new String[]{
    		"_id",
    		"numero",
    		"capitulo",
    		"libro",
    		"texto",
    		"bis",
    		"mark"
    	};
    	Cursor c = database.query(
    		"versiculos", columns,
    		"bis = 1",
    		null, null, null, null );

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Deletes by the notas _id, such as the one getNoteId returns, and not by verse position.
	 */
	public void deleteNote(int id)	{

		try	{
			database.beginTransaction();
			database.delete(
					"notas",
					"_id = " + id,
					null);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Notes are keyed by book_number, chapter and verse. A result of 0 means no note, which
	 * saveNote uses to choose between insert and update.
	 */
	public int getNoteId(int bk, int chap, int vers)	{

    	Cursor note = database.rawQuery("SELECT _id FROM notas"
                + " WHERE book_number = " + bk
                + " AND chapter = " + chap
                + " AND verse = " + vers, null
        );

        int id = 0;
    	if (note != null && note.moveToFirst())	{
            id = note.getInt(0);
        }
        if (note != null) {
            note.close();
        }
        return id;
    }

    /**
     * Builds one row per note, in notas _id order, by joining each note with its verse found
     * through getVerseCursor. The row holds the seven verse columns, then the note text and its
     * date formatted by formatDate in parentheses.
     */
    public Cursor getAllNotes()	{

    	MatrixCursor notes = new MatrixCursor(new String[]	{
    		"_id",
    		"numero",
    		"capitulo",
    		"libro",
    		"texto",
    		"bis",
    		"mark",
    		"notas",
    		"date"
    	});
    	Cursor c = null;
    	Cursor note;
        String[] columns = new String[]	{	// columns to return
    		"_id",
    		"book_number",
    		"chapter",
    		"verse",
    		"text",
    		"date"
    	};

    	note = database.query("notas", columns, null, null, null, null, "_id" );

        if (note != null)	{
        	note.moveToFirst();

        	while (!note.isAfterLast()) {
        		int bk = note.getInt(note.getColumnIndexOrThrow("book_number"));
        		int chap = note.getInt(note.getColumnIndexOrThrow("chapter"));
        		int verse = note.getInt(note.getColumnIndexOrThrow("verse"));

        		// Only one verse cursor is open at a time: the previous one is closed before the
        		// next lookup, and the last one after the loop.
        		if (c != null) c.close();
        		c = getVerseCursor(bk, chap, verse);

        		int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        		int vers = c.getInt(c.getColumnIndexOrThrow("numero"));
        		int ch = c.getInt(c.getColumnIndexOrThrow("capitulo"));
        		int b = c.getInt(c.getColumnIndexOrThrow("libro"));
        		String text = c.getString(c.getColumnIndexOrThrow("texto"));
        		int fav = c.getInt(c.getColumnIndexOrThrow("bis"));
        		int mark = c.getInt(c.getColumnIndexOrThrow("mark"));

        		String nt = note.getString(note.getColumnIndexOrThrow("text"));
        		String da = "(" + textUtils.formatDate(note.getString(note.getColumnIndexOrThrow("date"))) + ")";

        		notes.addRow(new Object[] {id, vers, ch, b, text, fav, mark, nt, da});
        		note.moveToNext();
        	}
        	note.close();

        }
    	if (c != null) {
    		c.close();
    	}
    	return notes;
    }

    /**
     * Returns the note's text, date and _id joined by "|" in that order, or null when the verse
     * has no note.
     */
    public String getNoteText(int bk, int chap, int vers)   {

        String text = null;

        Cursor note = database.rawQuery("SELECT _id,text,date FROM notas"
                + " WHERE book_number = " + bk
                + " AND chapter = " + chap
                + " AND verse = " + vers, null);

        if (note != null && note.moveToFirst()) {
            text = note.getString(1) + "|" + note.getString(2) + "|" + note.getString(0);
        }
        if (note != null) {
            note.close();
        }
        return text;
    }

    /**
     * Adds or replaces the single note per verse that getNoteId finds, stamping it with the
     * current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public void saveNote(int bk, int chap, int vers, String text)	{

    	SimpleDateFormat simpleDateFormat =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		Date date = new Date();

    	int id = getNoteId(bk, chap, vers);

    	ContentValues args = new ContentValues();
		args.put("book_number", bk);
		args.put("chapter", chap);
		args.put("verse", vers);
		args.put("text", text);
		args.put("date", simpleDateFormat.format(date));

		if (id == 0)	{

			try	{
				database.beginTransaction();
				database.insert("notas", null, args);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

		} else {

			try	{
				database.beginTransaction();
				database.update(
						"notas",
						args,
						"_id = " + id,
						null);

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

    /**
     * The comentarios table may be absent, and then this returns null without querying. Only a
     * commentary whose range starts exactly at this chapter and verse is found.
     */
    public String getCommentary(int bk, int chap, int vers)	{

    	if (!tableExists(database, "comentarios")) return null;

    	Cursor comment = database.rawQuery(
                "SELECT text FROM comentarios" +
                " WHERE book_number = " + bk +
                " AND chapter_number_from = " + chap +
                " AND verse_number_from = " + vers, null);

        String text = null;
    	if (comment != null && comment.moveToFirst())	{
    		text = textUtils.convertText(comment.getString(0), AppState.textMode);
        }
        if (comment != null) {
            comment.close();
        }
        return text;
    }

    /**
     * Checks sqlite_master for the name and returns true when at least one row comes back.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {

        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);

        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public String getSubheading(int bk, int chap, int vers) {

        // Creating the table on demand lets the query below run on databases that lack it. Such a
        // table starts empty, and the method then returns null.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");

        Cursor heading = database.rawQuery("SELECT subheading FROM cabezales"
                + " WHERE book_number = " + bk
                + " AND chapter = " + chap
                + " AND verse = " + vers, null);

        String text = null;
        if (heading != null && heading.moveToFirst()) {
            text = textUtils.convertText(heading.getString(0), AppState.textMode);
        }
        if (heading != null) {
            heading.close();
        }
        return text;
    }

    // Blessing: least sent random verse. needs db open and release outside

    public ArrayList<String> getRandomBlessing()	{

    	ArrayList<String> array = new ArrayList<String>();

    	upgraded = prefs.getBoolean("isUpgraded", false);

    	if (database != null)	{

    		if (upgraded && tableExists(database, "bless")) {
    			try {

    			Cursor c = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);

    			Cursor row = null;

    			if (c != null && c.moveToFirst())	{

    				// Columns 1 to 3 are book, chapter and verse in CREATE TABLE order. The stored
    				// book value goes to getVerseCursor as a book_number.
    				row = getVerseCursor(
    					c.getInt(1), 	// book
    					c.getInt(2), 	// chapter
    					c.getInt(3));	// verse

    				if (row != null && row.moveToFirst())	{

    					String vers = row.getString(row.getColumnIndexOrThrow("numero"));
    					String bk	= row.getString(row.getColumnIndexOrThrow("libro"));
    					String chap = row.getString(row.getColumnIndexOrThrow("capitulo"));
    					String bnam = getBookName(Integer.parseInt(row.getString(row.getColumnIndexOrThrow("libro"))));

    					String t = row.getString(row.getColumnIndexOrThrow("texto"));
    					t = textUtils.convertText(t, AppState.textMode);

    					array.add(vers);
    					array.add(bk);
    					array.add(chap);
    					array.add(bnam);
    					array.add(t);

    					ContentValues v = new ContentValues();
    					// Column 4 is sent; raising it, for example from 2 to 3, sends this verse
    					// to the back of the rotation so every blessing is used before any
    					// repeats.
    					v.put("sent", c.getInt(4) + 1);
                        String[] args = {String.valueOf(c.getInt(0))};
                        try	{
    						database.beginTransaction();
                            database.update("bless", v, "id=?", args);
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                }

                if (row != null) {
                    row.close();
				}
                if (c != null) {
                    c.close();
                }

    			} catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
    			// AppState.blessingAttempts is shared and never reset here, so the recursive
    			// retries add up to at most ten empty results across all calls, not ten per call.
    			if (array.isEmpty()) if (++AppState.blessingAttempts < 10) return getRandomBlessing();

    		} else if (!tableExists(database, "bless")) createBlessTable();
    	}

    	return array;
    }

    /**
     * Runs the file check and either the asset copy or the bless loading off the main thread,
     * using the outer helper's fields.
     */
    private class DbSetupTask extends AsyncTask<Void, Void, Void> {
		DbSetupTask(SelveRaHelper helper) 
		{
		}

		@Override
		protected Void doInBackground(Void... params) {

				if(!isDatabaseValid())	{
					// A freshly copied file is marked as upgraded at once, so bless.sql is not
					// executed on this path.
					copyDatabaseFromAssets();
					prefs.edit().putBoolean("isUpgraded", true).apply();

				} else createBlessTable();

			return null;
		} 

        /**
         * Runs on the main thread after setup. It sets the "kpbegtFelici" preference and
         * AppState.databaseReady. It also stores the book count under "bookTotal" once, wrapping
         * countBooks in open and release because countBooks does not open the database itself.
         */
        @Override
        protected void onPostExecute(Void nothing) {

            super.onPostExecute(nothing);

    		prefs.edit().putBoolean("kpbegtFelici", true).apply();

    		AppState.databaseReady = true;

			if (prefs.getInt("bookTotal", 0) == 0)	{
				openDatabase();
        		prefs.edit().putInt("bookTotal", countBooks()).apply();
        		releaseDatabase();
        	}
        }
	}

// Beginning of App startup routines

    public void prepareDatabase()	{

		if(!isDatabaseValid() || !upgraded)	new DbSetupTask(this).execute();

		else {				    // database exists and fully loaded
			prefs.edit().putBoolean("kpbegtFelici", true).apply();
            AppState.databaseReady = true;
		}
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {}

    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {}

    @Override
    public synchronized void close() {
        if (database != null) {
			database.close();
		}
        super.close();
    }

    /**
     * Reads the current bis value and writes the opposite in a transaction, returning the new
     * state. The id is a versiculos _id as a string and is bound as a query argument.
     */
    public boolean toggleFavorite(String id)	{

    	boolean fave;
    	ContentValues args = new ContentValues();

    	if (!isFavorite(id)) {
			args.put("bis", "1");
			fave = true;

    	} else {
			args.put("bis", "0");
			fave = false;
		}

		try	{
    		database.beginTransaction();
			database.update(
				"versiculos",
				args,
				"_id = ?",
				new String[] { id });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return fave;
	}

	/**
	 * An unmarked verse gets markColor; a marked verse is cleared to 0 whatever its colour.
	 * Calling it with a new colour on a marked verse therefore removes the mark instead of
	 * recolouring it. Returns whether the verse is marked afterwards.
	 */
	public boolean toggleMark(String id, int markColor)	{

    	boolean notable;
		ContentValues args = new ContentValues();

    	if (!isMarked(id)) {

			args.put("mark", markColor);
			notable = true;

    	} else {
			args.put("mark", "0");
			notable = false;
		}

		try	{
    		database.beginTransaction();
			database.update(
				"versiculos",
				args,
				"_id = ?",
				new String[] { id });

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return notable;
	}

    /**
     * Compares bis as the string "1"; a missing verse reads as not a favourite.
     */
    public boolean isFavorite(String id)	{

		String[] columns = new String[]{ "bis" };
		String[] args = new String[]{ id };

		Cursor c = database.query(
			"versiculos", columns,
			"_id = ?",
			args, null, null, null );

		boolean fave = (c != null && c.moveToFirst()) && c.getString(0).equals("1");

		if (c != null) {
			c.close();
		}
		return fave;
	}

	/**
	 * Any stored mark other than "0" counts as marked; a missing verse reads as unmarked.
	 */
	public boolean isMarked(String id)	{

		String[] columns = new String[]{ "mark" };
		String[] args = new String[]{ id };

		Cursor c = database.query(
			"versiculos", columns,
			"_id = ?",
			args, null, null, null );

		boolean mark = (c != null && c.moveToFirst()) && !c.getString(0).equals("0");

		if (c != null) {
			c.close();
		}
		return mark;
	}

}
