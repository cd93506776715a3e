package com.welnovik.ebpush.ebpushservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class {@code SubscriptionStore} handles parts of the persistent subscription storage. Provides an interface to read
 * from and write to the subscription storage.
 *
 */
class SubscriptionStore {
    private static final String TAG = "PushFramework";

    /**
     * Set only by init; every other method builds its helper from this context, so init must run
     * before any other call.
     */
    private static Context appContext;

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA = ",";
    private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + SubscriptionColumns.TABLE_NAME;

    /**
     * One row per topic. The subscriber column holds all subscribed package names, each ending in
     * ";", for example "com.a;com.b;". init runs this on every start, so it relies on IF NOT
     * EXISTS to leave an existing table alone.
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + SubscriptionColumns.TABLE_NAME +
                    " (" +
                    SubscriptionColumns._ID + " INTEGER PRIMARY KEY" + COMMA +
                    SubscriptionColumns.COLUMN_ENTRY_ID + TEXT_TYPE + COMMA +
                    SubscriptionColumns.COLUMN_TOPIC + TEXT_TYPE + COMMA +
                    SubscriptionColumns.COLUMN_SUBSCRIBER + TEXT_TYPE +
                    " )";

    /**
     * Provides a list of all the subscribers subscribed to the given topic. If the given topic {@code topicName} is
     * {@code null}, a list containing the registered applications is returned.
     *
     * @param topicName Topic for what the subscribed applications should be returned
     *                  or {@code null} for a list of registered applications
     * @return List of subscribed applications or registered applications
     */
    public static List<String> getSubscribers(String topicName) {
        SubscriptionDbHelper helper = new SubscriptionDbHelper(appContext);
        SQLiteDatabase db = helper.getReadableDatabase();

        String[] entryProjection = {SubscriptionStore.SubscriptionColumns.COLUMN_SUBSCRIBER};
        String[] entrySelectionArgument = {topicName};

        Cursor dbResult;
        // With no topic, every row is read, so the result covers the subscribers of all topics.
        if (topicName != null) {
            dbResult =
                    db.query(SubscriptionColumns.TABLE_NAME, entryProjection,
                            SubscriptionColumns.COLUMN_TOPIC + " = ?", entrySelectionArgument,
                            null, null, null);
        } else {
            dbResult = db.query(SubscriptionStore.SubscriptionColumns.TABLE_NAME, null, null, null, null, null, null);
        }

        List<String> subscribersList = new ArrayList<>();
        // The subscriber strings of all matching rows are joined before splitting. For example,
        // "a;" and "b;a;" become "a;b;a;", which splits into a, b, a, so a package subscribed to
        // several topics appears several times. split drops trailing empty strings, so the final
        // ";" adds no empty entry.
        if (dbResult.getCount() != 0) {
            dbResult.moveToFirst();
            String subscribers = "";
            while (!dbResult.isAfterLast()) {
                subscribers += dbResult.getString(dbResult.getColumnIndex(
                        SubscriptionStore.SubscriptionColumns.COLUMN_SUBSCRIBER));
                dbResult.moveToNext();
            }
            String subscribersArray[] = subscribers.split("[;]");
            Collections.addAll(subscribersList, subscribersArray);
        }

        dbResult.close();
        db.close();
        return subscribersList;
    }

    /**
     * Removes all subscriptions from subscribers that aren't installed on device anymore.
     */
    private static void removeUninstalledSubscriptions() {
        // A package listed more than once is checked again on each occurrence.
        List<String> subscribers = getSubscribers(null);
        PackageManager pm = appContext.getPackageManager();
        for (int i = 0; i < subscribers.size(); i++) {
            String subscriber = subscribers.get(i);
            try {
                Log.d(TAG, "Checking if " + subscriber + " still exists");
                // The return value is unused; only NameNotFoundException marks a package as no
                // longer installed.
                pm.getPackageInfo(subscriber, 0);

            } catch (PackageManager.NameNotFoundException e) {
                List<String> topicsOfSubscriber = getTopicsForSubscriber(subscriber);
                for (String t : topicsOfSubscriber) {
                    // Removing the last name of a topic deletes that topic's row, via
                    // setSubscriber.
                    SubscriptionStore.updateSubscription(t, subscriber, false);
                }
                Log.d(TAG, "Registered app " + subscriber + " uninstalled. Removed all subscriptions");
            }
        }
    }

    /**
     * Acquires a writeable database connection to the subscription storage and creates a table if it doesn't
     * exists yet.
     *
     * @param context Application context
     */
    public static void init(Context context) {
        appContext = context;
        SubscriptionDbHelper helper = new SubscriptionDbHelper(context);
        // Opening the database writable runs onCreate the first time the database file is created.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(SubscriptionStore.CREATE_TABLE_SQL);
        // Runs after the table exists because it queries the table. It opens its own connections.
        removeUninstalledSubscriptions();
        db.close();
    }

    /**
     * Replaces the whole subscriber string of the topic row. An empty string deletes the row
     * instead. Exactly one matching row is expected; any other count is only logged.
     */
    private static void setSubscriber(String topic, String concatenatedSubscribers) {
        SubscriptionDbHelper helper = new SubscriptionDbHelper(appContext);
        SQLiteDatabase db = helper.getWritableDatabase();

        String[] subScriptionSelectionArgument = {topic};

        if (concatenatedSubscribers.equals("")) {
            // No subscribers for this topic left, remove DB entry
            db.delete(SubscriptionColumns.TABLE_NAME,
                    SubscriptionColumns.COLUMN_TOPIC + " = ?", subScriptionSelectionArgument);
        } else {
            // Update the Db entry in case of subscribers left
            ContentValues subscriptionUpdateValues = new ContentValues();
            subscriptionUpdateValues.put(SubscriptionStore.SubscriptionColumns.COLUMN_SUBSCRIBER,
                    concatenatedSubscribers);
            int numUpdated = db.update(
                    SubscriptionStore.SubscriptionColumns.TABLE_NAME,
                    subscriptionUpdateValues,
                    SubscriptionStore.SubscriptionColumns.COLUMN_TOPIC + " = ?",
                    subScriptionSelectionArgument);
            if (numUpdated != 1) {
                Log.e(TAG, "Illegal Db update. Count: " + numUpdated);
            }
        }
        db.close();
    }

    /**
     * Creates the topic row with appName as the only subscriber, already in the ";"-terminated
     * form. Closes the database obtained from the caller's helper.
     */
    private static void insertSubscription(String topic, String appName, SubscriptionDbHelper helper) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        insertValues.put(SubscriptionStore.SubscriptionColumns.COLUMN_TOPIC, topic);
        // Concatenated subscribers
        insertValues.put(SubscriptionStore.SubscriptionColumns.COLUMN_SUBSCRIBER,
                appName + ";");
        db.insert(SubscriptionStore.SubscriptionColumns.TABLE_NAME, null, insertValues);
        db.close();
    }

    /**
     * Updates the subscriptions of a given client application for a specific topic. If {@code insert} is {@code true},
     * {@code appName} is added to the subscribers of {@code topic}. Otherwise {@code appName} is removed from the
     * subscribers.
     *
     * @param topic         Topic name to be subscribed or unsubscribed
     * @param appName       Name of the client application (Android package)
     * @param insert        Indicates whether the {@code appName} should be added or removed from subscribers
     */
    public static void updateSubscription(String topic, String appName, boolean insert) {
        SubscriptionDbHelper helper = new SubscriptionDbHelper(appContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] projection = {
                SubscriptionColumns.COLUMN_TOPIC,
                SubscriptionColumns.COLUMN_SUBSCRIBER
        };

        String[] selectionArgs = {topic};

        Cursor dbResult = db.query(
                SubscriptionColumns.TABLE_NAME,
                projection,
                SubscriptionColumns.COLUMN_TOPIC + " = ?",
                selectionArgs,
                null,
                null,
                null
        );

        if (insert) {
            // At most one row per topic is expected, because rows are only inserted when no row
            // for the topic exists.
            if (dbResult.getCount() == 0) {
                // No entry for the given topic found, create one with the appName as single subscriber
                SubscriptionStore.insertSubscription(topic, appName, helper);
            } else if (dbResult.getCount() == 1) {
                // One entry for the given topic found, add appName as subscriber, if it isn't already contained
                dbResult.moveToFirst();
                String subscribers = dbResult.getString(
                        dbResult.getColumnIndex(SubscriptionColumns.COLUMN_SUBSCRIBER));
                if (!(";" + subscribers).contains(";" + appName + ";")) {
                    // Keeps the ";"-terminated format, for example "com.a;" becomes
                    // "com.a;com.b;".
                    subscribers += appName + ";";
                    setSubscriber(topic, subscribers);
                }
            } else {
                // Illegal result
                Log.e(TAG, "Illegal db query result");
            }
        } else {
            // Remove request, if entry present
            if (dbResult.getCount() == 1) {
                dbResult.moveToFirst();
                String subscribers = dbResult.getString(
                        dbResult.getColumnIndex(SubscriptionStore.SubscriptionColumns.COLUMN_SUBSCRIBER));
                // Only the whole ";"-terminated name is removed, so "com.a" leaves "com.ab;"
                // alone. An empty result makes setSubscriber delete the row.
                subscribers = (";" + subscribers).replace(";" + appName + ";", ";").substring(1);
                setSubscriber(topic, subscribers);
            } else {
                Log.e(TAG, "Illegal db query result");
            }
        }

        dbResult.close();
        db.close();
    }

    /**
     * Returns a list of all topics, a client application is subscribed to.
     *
     * @param appName Name of the client application (Android package)
     * @return List of all topics the client application is subscribed to
     */
    public static List<String> getTopicsForSubscriber(String appName) {
        // A null appName returns every stored topic.
        SubscriptionDbHelper helper = new SubscriptionDbHelper(appContext);
        SQLiteDatabase db = helper.getReadableDatabase();

        String[] projection = {
                SubscriptionColumns.COLUMN_TOPIC,
                SubscriptionColumns.COLUMN_SUBSCRIBER
        };

        Cursor dbResult = db.query(
                SubscriptionColumns.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                null
        );

        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        dbResult.moveToFirst();
        List<String> topics = new ArrayList<>();
        while (!dbResult.isAfterLast()) {
            String subscribers = dbResult.getString(dbResult.getColumnIndex(
                    SubscriptionStore.SubscriptionColumns.COLUMN_SUBSCRIBER));
            if (appName == null || (";" + subscribers).contains(";" + appName + ";")) {
                topics.add(dbResult.getString(dbResult.getColumnIndex(
                        SubscriptionStore.SubscriptionColumns.COLUMN_TOPIC)));
            }
            dbResult.moveToNext();
        }

        dbResult.close();
        db.close();
        return topics;
    }

    /**
     * Represents the columns of subscription storage entries.
     * The storage entries contain topics, subscribers to the topics (concatenated registered app names) and
     * an entry ID, which is currently not used.
     */
    public abstract static class SubscriptionColumns implements BaseColumns {
        public static final String TABLE_NAME = "subscriptions";
        public static final String COLUMN_ENTRY_ID = "entryid";
        public static final String COLUMN_TOPIC = "topic";
        public static final String COLUMN_SUBSCRIBER = "subscriber";
    }

    /**
     * Represents a subscription storage.
     * Is used to provide access to the storage with the given methods.
     */
    public static class SubscriptionDbHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes onUpgrade drop and recreate the table, which discards all stored
         * subscriptions.
         */
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "Subscriptions.db";

        public SubscriptionDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SubscriptionStore.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SubscriptionStore.DROP_TABLE_SQL);
            onCreate(db);
        }
    }
}
