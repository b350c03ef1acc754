/*
 * Reads and writes chat messages through the inherited BaseDbService helpers. The two list queries
 * page older and newer from a created_at cursor, both restricted to the current user id from
 * Utility.getUid and to one channel, sorted newest first. Saving a list is delegated to
 * saveOrUpdate, and a single message can be looked up by its ID.
 */
package com.quavoto.douservice.dbservice;

import android.content.Context;
import android.text.TextUtils;

import com.quavoto.douservice.dao.ChatEntityDao;
import com.quavoto.douservice.entity.ChatEntity;
import com.quavoto.douservice.util.Utility;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class ChatService extends BaseDbService<ChatEntity, Long> {
    public ChatService(AbstractDao dao) {
        super(dao);
    }

    public ChatService(ChatEntityDao dao) {
        super(dao);
    }

    public List<ChatEntity> getChatList(Context context, long create_at, int limit, String channel_id) {
        List<ChatEntity> list = null;
        String user_id = Utility.getUid(context);
        // With no user id or no channel id the method returns null, not an empty list, so callers
        // must check for null.
        if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(channel_id)) {
            // The comparison is strictly less than, so the cursor row is excluded; passing the
            // oldest shown time fetches up to limit older messages, newest first.
            list = queryBuilder().where(ChatEntityDao.Properties.Created_at.lt(create_at),
                    ChatEntityDao.Properties.User_id.eq(user_id),
                    ChatEntityDao.Properties.Channel_id.eq(channel_id)).limit(limit).
                    orderDesc(ChatEntityDao.Properties.Created_at).list();
        }
        return list;
    }

    public List<ChatEntity> getNewChatList(Context context, long create_at, String channel_id) {
        List<ChatEntity> list = null;
        String user_id = Utility.getUid(context);
        if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(channel_id)) {
            // Strictly greater than the cursor and without a limit, so every newer message for the
            // user and channel comes back in one list.
            list = queryBuilder().where(ChatEntityDao.Properties.Created_at.gt(create_at),
                    ChatEntityDao.Properties.User_id.eq(user_id),
                    ChatEntityDao.Properties.Channel_id.eq(channel_id)).
                    orderDesc(ChatEntityDao.Properties.Created_at).list();
        }
        return list;
    }

    public void saveChatList(List<ChatEntity> list) {
        saveOrUpdate(list);
    }

    public ChatEntity query(String id) {
        // Raw WHERE clause on the ID column with the value bound as a parameter; the first match
        // is returned, or null when nothing matches.
        List<ChatEntity> query = query(" WHERE ID=?", new String[]{String.valueOf(id)});
        return (query != null && query.size() > 0) ? query.get(0) : null;
    }
}
