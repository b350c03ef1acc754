package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * The splash ad of api/ad; ad_time is in seconds, imp and cli are the impression and click URLs.
 */
public class ScreenAdEntity implements Serializable {

    private String material;
    private int ad_time;
    private String imp;
    private String cli;
    private String object_id;
    private String landingpage;
    private int jump_type;

    public String getMaterial() {
        return material;
    }

    public int getAd_time() {
        return ad_time;
    }

    public String getImp() {
        return imp;
    }

    public String getCli() {
        return cli;
    }

    public String getObject_id() {
        return object_id;
    }

    public String getLandingpage() {
        return landingpage;
    }

    public int getJump_type() {
        return jump_type;
    }
}
