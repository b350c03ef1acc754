/*
 * Holds a greenDAO session for the ChatEntity table. The constructor clones the shared config for
 * ChatEntityDao, gives it an identity scope of the requested type, builds the DAO and registers it
 * under ChatEntity so the session's generic methods can find it. clear empties that identity-scope
 * cache.
 */
package com.quavoto.douservice.dao;

import com.quavoto.douservice.entity.ChatEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig chatEntityDaoConfig;

    private final ChatEntityDao chatEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own copy of the config and identity scope instead of
        // sharing the map's instance.
        chatEntityDaoConfig = daoConfigMap.get(ChatEntityDao.class).clone();
        chatEntityDaoConfig.initIdentityScope(type);

        chatEntityDao = new ChatEntityDao(chatEntityDaoConfig, this);

        registerDao(ChatEntity.class, chatEntityDao);
    }

    public void clear() {
        // Only the cached entity instances are dropped; rows in the database stay.
        chatEntityDaoConfig.clearIdentityScope();
    }

    public ChatEntityDao getChatEntityDao() {
        return chatEntityDao;
    }

}
