/*
 * Hands out one shared ChatService, built on first request around the chat DAO taken from DbCore's
 * session.
 */
package com.quavoto.douservice.util;

import com.quavoto.douservice.dao.ChatEntityDao;
import com.quavoto.douservice.dbservice.ChatService;
import com.quavoto.douservice.dbservice.DbCore;

public class DbUtil {

    private static ChatService chatService = null;

    private static ChatEntityDao getChatDao() {
        return DbCore.getDaoSession().getChatEntityDao();
    }

    public static ChatService getChatService() {
        // Built only once; later calls return the same instance without touching DbCore again.
        if (chatService == null) {
            chatService = new ChatService(getChatDao());
        }
        return chatService;
    }

}
