package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * The signed-in user as user/login, user/signup and user/info return it; sex is 0 secret, 1 male, 2 female, birthday is in seconds.
 */
public class UserInfo implements Serializable {

    private String uid;
    private String token;
    private String nickname;
    private String gravatar;
    private int sex;
    private String email;
    private long birthday;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGravatar() {
        return gravatar;
    }

    public int getSex() {
        return sex;
    }

    public String getEmail() {
        return email;
    }

    public long getBirthday() {
        return birthday;
    }
}
