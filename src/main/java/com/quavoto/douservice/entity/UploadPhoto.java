package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * Response of file/upload: the address of the stored file.
 */
public class UploadPhoto implements Serializable {

    private String path;

    public String getPath() {
        return path;
    }
}
