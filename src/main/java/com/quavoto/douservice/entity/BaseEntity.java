package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * Paging fields shared by the list responses.
 */
public class BaseEntity implements Serializable {

    /**
     * Both are 0 when the response leaves them out.
     */
    private int page_size;
    private int total_count;

    public int getPage_size() {
        return page_size;
    }

    public int getTotal_count() {
        return total_count;
    }
}
