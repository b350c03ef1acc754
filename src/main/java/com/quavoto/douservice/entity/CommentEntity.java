package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * One comment; user is the author.
 */
public class CommentEntity implements Serializable {

    private String content;
    private long created_at;
    private UserInfo user;

    public String getContent() {
        return content;
    }

    public long getCreated_at() {
        return created_at;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
