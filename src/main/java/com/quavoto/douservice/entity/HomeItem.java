package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * An article, video or banner of api/list; jump_type 1 article, 3 external, otherwise web page.
 */
public class HomeItem implements Serializable {

    private String id;
    private String uid;
    private String title;
    private String image;
    private String url;
    private int jump_type;

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public int getJump_type() {
        return jump_type;
    }
}
