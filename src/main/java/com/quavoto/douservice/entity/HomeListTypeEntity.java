package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * A category of api/typelist.
 */
public class HomeListTypeEntity implements Serializable {

    private int id;
    private String name;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
