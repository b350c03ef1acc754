package com.quavoto.douservice.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Response wrapper for a page of comments.
 */
public class CommentListEntity extends BaseEntity implements Serializable {

    private List<CommentEntity> items;

    public List<CommentEntity> getItems() {
        return items;
    }
}
