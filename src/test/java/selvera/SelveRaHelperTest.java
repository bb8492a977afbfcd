package selvera;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class SelveRaHelperTest {

    /** The helper's own path, relative to the working directory (target/device). */
    private static final String DB = "data/data/catholique.bible/databases/bible.db";

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The singleton and AppState outlive a test inside Robolectric's sandbox.
        Field instance = SelveRaHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppState.databaseReady = false;
        AppState.blessingAttempts = 0;

        File dir = new File(DB).getParentFile();
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();  // the file with its -wal and -shm
        context = RuntimeEnvironment.getApplication();
        prefs = BibleTextUtils.INSTANCE.getPreferences(context);
    }

    /** Starts the helper as the app does and runs its background work and the main looper. */
    private SelveRaHelper prepare() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SelveRaHelper helper = SelveRaHelper.getInstance(context);
        helper.prepareDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void firstStartCopiesTheAsset() {
        prepare();

        assertTrue(new File(DB).isFile());
        assertTrue(AppState.databaseReady);
        assertTrue(prefs.getBoolean("kpbegtFelici", false));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(count(db, "SELECT count(*) FROM libros"), prefs.getInt("bookTotal", 0));
        db.close();
    }

    @Test
    public void upgradeLoadsBlessSqlOnce() throws Exception {
        try (InputStream in = context.getAssets().open("bible.db"); OutputStream out = new FileOutputStream(DB)) {
            in.transferTo(out);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE bless");
        db.close();
        int lines;
        try (InputStream in = context.getAssets().open("bless.sql")) {
            lines = new String(in.readAllBytes(), "UTF-8").split("\n").length;
        }

        prepare();
        SelveRaHelper.getInstance(context).prepareDatabase();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
        db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(lines, count(db, "SELECT count(*) FROM bless"));
        db.close();
    }
}
