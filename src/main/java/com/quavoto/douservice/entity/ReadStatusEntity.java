/*
 * Serializable holder for a single read flag, kept as a string rather than a boolean.
 */
package com.quavoto.douservice.entity;

import java.io.Serializable;

public class ReadStatusEntity implements Serializable {

    private String is_read;

    public String getIs_read() {
        return is_read;
    }

    public void setIs_read(String is_read) {
        this.is_read = is_read;
    }
}
