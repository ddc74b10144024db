package com.sytebex.plugins.essentials.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Manages persistent key-value storage using a SQLite database.
 * This class is optimized for thread safety and performance.
 */
public class KeyValueStore extends SQLiteOpenHelper {

    private static final String TAG = "CustomLog.EssentialsPlugin.KeyValueStore";
    private static final String DATABASE_NAME = "essentials_storage.db";
    /**
     * Raising this version runs onUpgrade, which drops the table and erases every stored item.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String TABLE_NAME = "kvs";
    private static final String COL_KEY = "item_key";
    private static final String COL_VALUE = "item_value";
    private final ExecutorService executor;

    // 1. Holds the single DB instance for the app
    private volatile SQLiteDatabase cachedDb;
    // 2. Simple lock to prevent race conditions during DB initialization
    private final Object dbLock = new Object();

    public KeyValueStore(Context context, ExecutorService executor) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.executor = executor;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets reads on other connections proceed while a write is in
        // progress.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating KeyValueStore database table: " + TABLE_NAME);
        String createTableSql = "CREATE TABLE " + TABLE_NAME + " (" +
                COL_KEY + " TEXT PRIMARY KEY, " +
                COL_VALUE + " TEXT)";
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading KeyValueStore database from " + oldVersion + " to " + newVersion);
        // Upgrades keep no data: the table is recreated empty regardless of the old version.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Gets the single, cached database instance.
     * This is thread-safe and avoids the overhead of opening/closing
     * the database for every call.
     */
    private SQLiteDatabase getDb() {
        // 1. Fast path: Database is already open
        SQLiteDatabase db = cachedDb;
        if (db != null && db.isOpen()) {
            return db;
        }

        // 2. Slow path: Database needs to be opened (or re-opened)
        // Synchronize on a dedicated lock object
        synchronized (dbLock) {
            // Double-check in case another thread opened it
            // while this one was waiting for the lock.
            SQLiteDatabase lockedDb = cachedDb;
            // Re-read under the lock so two threads racing past the fast path open the database
            // only once.
            if (lockedDb != null && lockedDb.isOpen()) {
                return lockedDb;
            }

            // 3. It's truly closed or null, get it.
            return cachedDb = getWritableDatabase();
        }
    }

    /**
     * Asynchronously sets a key-value pair in the storage.
     * A null value is supported and stored as NULL.
     */
    public void setItem(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        // Validation runs on the calling thread so a missing or empty key rejects before any work
        // is queued.
        if (key == null || key.isEmpty()) {
            Log.e(TAG + ".setItem", "Key is null or empty. Rejecting call.");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.key_required");
            return;
        }

        executor.execute(() -> {
            try {
                // Use the single, cached instance
                SQLiteDatabase db = getDb();
                ContentValues values = new ContentValues();
                values.put(COL_KEY, key);
                values.put(COL_VALUE, value);
                // CONFLICT_REPLACE makes a write to an existing key overwrite its value instead of
                // failing on the primary key.
                long rowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on failure rather than throwing, so this is
                // checked separately from the catch below.
                if (rowId != -1) {
                    call.resolve();
                } else {
                    Log.e(TAG + ".setItem", "Failed to write to database for key: " + key);
                    call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.write_failed");
                }
            } catch (Exception e) {
                Log.e(TAG + ".setItem", "Error writing storage item for key: " + key, e);
                // If a write fails, the db might be locked. Force re-open.
                cachedDb = null;
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.write_failed", e);
            }
        });
    }

    /**
     * Asynchronously gets an item from storage.
     * Returns null in JSON if the key is not found or its value is NULL.
     */
    public void getItem(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            Log.e(TAG + ".getItem", "Key is null or empty. Rejecting call.");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.key_required");
            return;
        }

        executor.execute(() -> {
            // Using try-with-resources to ensure the cursor is always closed.
            try (Cursor cursor = getDb().query(
                    TABLE_NAME,
                    new String[]{COL_VALUE},
                    COL_KEY + "=?",
                    new String[]{key},
                    null, null, null)) {

                JSObject ret = new JSObject();
                // A missing row and a stored NULL both produce a null value, so callers cannot
                // tell the two apart.
                if (cursor != null && cursor.moveToFirst()) {
                    // Cursor index (0) is correct, matching the projection
                    ret.put("value", cursor.getString(0));
                } else {
                    ret.put("value", null);
                }
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG + ".getItem", "Error reading storage item for key: " + key, e);
                // If a read fails, the db might be locked. Force re-open.
                cachedDb = null;
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.read_failed", e);
            }
        });
    }

    /**
     * Asynchronously deletes an item by its key.
     */
    public void removeItem(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            Log.e(TAG + ".removeItem", "Key is null or empty. Rejecting call.");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.key_required");
            return;
        }

        executor.execute(() -> {
            try {
                // Deleting a key that is absent affects no rows and still resolves.
                getDb().delete(TABLE_NAME, COL_KEY + "=?", new String[]{key});
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG + ".removeItem", "Error removing storage item for key: " + key, e);
                // If a delete fails, the db might be locked. Force re-open.
                cachedDb = null;
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.delete_failed", e);
            }
        });
    }

    /**
     * Asynchronously deletes all items from the storage.
     */
    public void clear(PluginCall call) {
        executor.execute(() -> {
            try {
                // Use the cached getDb() call
                getDb().delete(TABLE_NAME, null, null);
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG + ".clear", "Error clearing storage.", e);
                // If a clear fails, the db might be locked. Force re-open.
                cachedDb = null;
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.clear_failed", e);
            }
        });
    }

    /**
     * Asynchronously gets all keys stored in the database.
     */
    public void getKeys(PluginCall call) {
        executor.execute(() -> {
            // Using try-with-resources to ensure the cursor is always closed.
            try (Cursor cursor = getDb().query(
                    TABLE_NAME,
                    new String[]{COL_KEY},
                    null,
                    null,
                    null, null, null)) {

                List<String> keys = new ArrayList<>();
                if (cursor != null) {
                    // Keys come back in whatever order SQLite returns them; an empty table yields
                    // an empty array.
                    while (cursor.moveToNext()) {
                        keys.add(cursor.getString(0));
                    }
                }

                JSObject ret = new JSObject();
                ret.put("keys", new JSArray(keys));
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG + ".getKeys", "Error getting keys.", e);
                // If a read fails, the db might be locked. Force re-open.
                cachedDb = null;
                call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.get_keys_failed", e);
            }
        });
    }

    /**
     * Closes the cached database connection.
     */
    @Override
    public synchronized void close() {
        // Dropping the cache first means a later getDb reopens the database instead of returning
        // the closed instance.
        cachedDb = null;
        super.close();
    }
}
