/*
 * Keeps the application context and one lazily opened DaoSession for douservice.db; init must run
 * before the first getDaoSession.
 */
package com.quavoto.douservice.dbservice;

import android.content.Context;

import com.quavoto.douservice.dao.DaoMaster;
import com.quavoto.douservice.dao.DaoSession;

/**
 * Holds the one database and its DaoSession; init runs in MyApplication.onCreate.
 */
public class DbCore {

    private static final String DB_NAME = "douservice.db";

    private static Context mContext;
    private static DaoSession daoSession;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
        // Dropping the session makes the next getDaoSession open the database again with the new
        // context.
        daoSession = null;
    }

    public static DaoSession getDaoSession() {
        if (daoSession == null) {
            // The helper creates the tables when the database file is new.
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(mContext, DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }
}
