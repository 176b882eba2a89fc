// Stand-in for the br.com.mobilemind veloster ORM: opens the app's single shared SQLite database.
package br.com.mobilemind.veloster.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class VelosterDroid {
    private static final String NAME = "elnelor.db";
    private static Context context;
    private static SQLiteDatabase db;

    private VelosterDroid() {
    }

    /** Opens the database unless it is already open for this application (after close() it is opened again). */
    public static synchronized void build(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (context != (app != null ? app : ctx)) {
            close(); // a new application (a new Robolectric test) has its own database file
        }
        context = app != null ? app : ctx;
        getDatabase();
    }

    public static File getDatabaseFile(Context ctx) {
        return ctx.getDatabasePath(NAME);
    }

    /** Closes the database so its file can be copied or replaced; the next use reopens it. */
    public static synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            if (context == null) {
                throw new IllegalStateException("VelosterDroid.build(context) was not called");
            }
            db = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
            // a rollback journal keeps every committed change in the one database file
            db.disableWriteAheadLogging();
        }
        return db;
    }
}
