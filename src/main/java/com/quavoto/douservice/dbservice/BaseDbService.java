/*
 * Forwards saves, deletes and queries to one greenDAO DAO; saving inserts or replaces by key, and
 * a list is saved in one transaction.
 */
package com.quavoto.douservice.dbservice;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Thin wrapper over one DAO; saving replaces the row with the same key.
 */
public class BaseDbService<T, K> {

    private AbstractDao<T, K> mDao;

    public BaseDbService(AbstractDao<T, K> dao) {
        mDao = dao;
    }

    public void save(T item) {
        mDao.insertOrReplace(item);
    }

    public void saveOrUpdate(List<T> list) {
        mDao.insertOrReplaceInTx(list);
    }

    public void delete(T item) {
        mDao.delete(item);
    }

    public List<T> query(String where, String... selectionArgs) {
        // where is appended to the DAO's SELECT, so it begins with WHERE; selectionArgs fill its ?
        // marks in order.
        return mDao.queryRaw(where, selectionArgs);
    }

    public QueryBuilder<T> queryBuilder() {
        return mDao.queryBuilder();
    }
}
