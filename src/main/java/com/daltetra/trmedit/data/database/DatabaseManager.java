/*
 * Keeps one process-wide SQLiteOpenHelper for the database named "database", whose version comes
 * from the db_version integer resource. Schema changes come from string-array resources named
 * database_update_N, each a batch of SQL run in one transaction; on create or upgrade every step
 * from the old version up to one below the new version is applied in order. It also offers
 * asynchronous inserts for the loaders.
 */
package com.daltetra.trmedit.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.daltetra.trmedit.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class DatabaseManager extends SQLiteOpenHelper {

    private int currentVersion;
    /**
     * Held weakly so the singleton does not keep the context alive; the update step reads
     * resources through it, so the context must still be reachable then.
     */
    private WeakReference<Context> contextRef;

    private static DatabaseManager manager;

    private DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);

        this.contextRef = new WeakReference<Context>(context);
        this.currentVersion = version;

    }

    public static void initialize(Context context) {
        // Later calls are ignored, so the first context and version stay in use; manager() returns
        // null until this has run.
        if (DatabaseManager.manager == null) {
            int version = context.getResources().getInteger(R.integer.db_version);
            DatabaseManager.manager = new DatabaseManager(context, "database", null, version);
        }
    }

    public static DatabaseManager manager() {
        return DatabaseManager.manager;
    }

    public Context getContext() {
        return contextRef.get();
    }

    // ************************************************************************************************
    // GENERAL DATABASE
    // ************************************************************************************************

    private void executeSQLBatch(SQLiteDatabase database, String[] sqlBatch) {

        // All statements of one script commit together.
        database.beginTransaction();
        for (String sql : sqlBatch)
            database.execSQL(sql);
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // A new database reports version 0, so with db_version 3 this runs database_update_0, _1
        // and _2 in turn.
        int fromVersion = database.getVersion();
        updateDatabase(database, fromVersion, currentVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        updateDatabase(database, oldVersion, newVersion);
    }

    private void updateDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {

        for(int i = oldVersion; i < newVersion; i++) {
            // trmedit database_update_x
            String updateArrayName = "database_update_" + i;
            int updateArrayId = contextRef.get().getResources().getIdentifier(updateArrayName, "array", contextRef.get().getPackageName());
            // getIdentifier returns 0 when no array has that name, so a missing step is skipped
            // and the version still advances to newVersion.
            if (updateArrayId != 0) {
                String[] sqlBatch = contextRef.get().getResources().getStringArray(updateArrayId);
                executeSQLBatch(database, sqlBatch);
            }
        }
        database.setVersion(newVersion);

    }

    public void storeRecords(final List<ContentValues> records, final String table) {
        // Runs on an AsyncTask, so this returns at once and the records are written later in a
        // single transaction; callers get no signal when it finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
        protected Void doInBackground(Void... params) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                for ( ContentValues record : records )
                    db.insert(table, null, record);
                db.setTransactionSuccessful();
                db.endTransaction();
                return null;
            }
        }.execute();
    }

    public void storeRecord(ContentValues record, String table) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        list.add(record);
        storeRecords(list, table);
    }

}
