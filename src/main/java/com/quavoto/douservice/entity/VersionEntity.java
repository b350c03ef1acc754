package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * The newest version of api/version; is_force 0 means the update is optional.
 */
public class VersionEntity implements Serializable {

    private String version;
    private String download;
    private int is_force;
    private String description;

    public String getVersion() {
        return version;
    }

    public String getDownload() {
        return download;
    }

    public int getIs_force() {
        return is_force;
    }

    public String getDescription() {
        return description;
    }
}
