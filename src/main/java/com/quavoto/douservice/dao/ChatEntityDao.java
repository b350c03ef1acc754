/*
 * Maps ChatEntity to the CHAT_ENTITY table for greenDAO. The Properties ordinals, the column order
 * in createTable, the bind indices and the cursor offsets all follow one nine-column order, so a
 * column change has to be made in all four places. The key is the nullable ID column, and the
 * database fills it in when an entity has none.
 */
package com.quavoto.douservice.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.quavoto.douservice.entity.ChatEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CHAT_ENTITY". The key column is "ID" (ChatService queries by it) and holds the
 * server's message id.
 */
public class ChatEntityDao extends AbstractDao<ChatEntity, Long> {

    public static final String TABLENAME = "CHAT_ENTITY";

    /**
     * Properties of entity ChatEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, marked by the true flag, is the primary key; each ordinal is also the
         * column's offset in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property User_id = new Property(2, String.class, "user_id", false, "USER_ID");
        public final static Property Channel_id = new Property(3, String.class, "channel_id", false, "CHANNEL_ID");
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property Direction = new Property(5, int.class, "direction", false, "DIRECTION");
        public final static Property Content = new Property(6, String.class, "content", false, "CONTENT");
        public final static Property Created_at = new Property(7, long.class, "created_at", false, "CREATED_AT");
        public final static Property Local_audio_path = new Property(8, String.class, "local_audio_path", false, "LOCAL_AUDIO_PATH");
    }

    public ChatEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists, running this against an existing table does nothing instead of failing.
     * The NOT NULL columns match the primitive fields, which are always bound.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_ENTITY\" (" +
                "\"ID\" INTEGER PRIMARY KEY ," +
                "\"UID\" TEXT," +
                "\"USER_ID\" TEXT," +
                "\"CHANNEL_ID\" TEXT," +
                "\"TYPE\" INTEGER NOT NULL ," +
                "\"DIRECTION\" INTEGER NOT NULL ," +
                "\"CONTENT\" TEXT," +
                "\"CREATED_AT\" INTEGER NOT NULL ," +
                "\"LOCAL_AUDIO_PATH\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatEntity entity) {
        // Clearing first sets every parameter to NULL, so fields skipped below for being null are
        // stored as NULL and not left over from a previous entity on a reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, one more than the Property ordinal. With no id the
            // parameter stays NULL, and SQLite assigns a new rowid to the INTEGER PRIMARY KEY.
            stmt.bindLong(1, id);
        }
        bindString(stmt, 2, entity.getUid());
        bindString(stmt, 3, entity.getUser_id());
        bindString(stmt, 4, entity.getChannel_id());
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getDirection());
        bindString(stmt, 7, entity.getContent());
        stmt.bindLong(8, entity.getCreated_at());
        bindString(stmt, 9, entity.getLocal_audio_path());
    }

    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as null rather than 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public ChatEntity readEntity(Cursor cursor, int offset) {
        ChatEntity entity = new ChatEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatEntity entity, int offset) {
        // Each column is read at offset plus its Property ordinal; CONTENT, ordinal 6, is read at
        // offset + 6. The primitive columns are read without null checks because the table
        // declares them NOT NULL.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChannel_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setDirection(cursor.getInt(offset + 5));
        entity.setContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreated_at(cursor.getLong(offset + 7));
        entity.setLocal_audio_path(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(ChatEntity entity, long rowId) {
        // The new rowid becomes the entity's id; it is the same value as ID because ID is the
        // INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChatEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ChatEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
