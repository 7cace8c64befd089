/*
 * Polls the app's own database until the online parameter answers and the promoted game answers
 * have both been stored, then dumps the view tree and both tables to standard output.
 */
package com.telnodex.paopaolong170801;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnodex.stubs.zyserver.ZYServerStub;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: `mvn -B test -Dtest=AppLauncher`. It serves the ZY server
 * stand-in from stubs/data on localhost, points the zy.host setting at it, launches paopaolong as
 * Android does (Application, then create, start, resume, visible) under Robolectric, lets the
 * network answers land, and prints the content view tree, the online parameters and the promoted
 * games.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        ZYServerStub server = new ZYServerStub(new File("stubs/data"), 0).start();
        // The library takes its server address from this system property, so the property must be
        // set before the activity is built.
        System.setProperty("zy.host", server.url());
        try {
            // setup() runs create, start, resume and visible in that order.
            paopaolong activity = Robolectric.buildActivity(paopaolong.class).setup().get();
            // The database is opened read-only, because the launcher only inspects what the app
            // wrote to telnodex.db in its files directory.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getFilesDir() + "/telnodex.db", null, SQLiteDatabase.OPEN_READONLY);
            long end = System.currentTimeMillis() + 15000;
            // This polls for at most 15 seconds until both tables hold a row. Idling the main
            // looper runs work that network callbacks posted to the UI thread, such as saving the
            // game list, and the sleep gives the HTTP threads time to work.
            while (System.currentTimeMillis() < end && (count(db, "param") == 0 || count(db, "adgame") == 0)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // One more second of real time and looper time lets answers that arrive after the
            // first rows settle.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            System.out.println("== Content view tree");
            print(activity.findViewById(android.R.id.content), "  ");
            System.out.println("== Online parameters received");
            print(db, "SELECT name, value FROM param ORDER BY name");
            System.out.println("== Promoted games listed");
            print(db, "SELECT zyno, packageName, url, reward FROM adgame");
            db.close();
        } finally {
            server.stop();
        }
    }

    private static long count(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // COUNT(*) always yields one row; the 0 fallback covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private static void print(SQLiteDatabase db, String query) {
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("  ");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Example: a row with name a and value 1 prints as two spaces followed by
                    // name=a | value=1.
                    row.append(i == 0 ? "" : " | ").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                }
                System.out.println(row);
            }
        }
    }

    private static void print(View view, String indent) {
        // Only TextViews get their text appended, in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
