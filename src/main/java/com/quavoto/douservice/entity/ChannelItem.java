/*
 * Holds one channel's id, name, logo and background, all read-only; ChannelAdapter shows the name
 * and logo and passes all four to the chat screen.
 */
package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * One chat channel of talking/channels.
 */
public class ChannelItem implements Serializable {

    private String id;
    private String name;
    private String logo;
    private String bg;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getBg() {
        return bg;
    }
}
