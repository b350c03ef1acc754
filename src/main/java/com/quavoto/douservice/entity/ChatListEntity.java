/*
 * Serializable wrapper holding a list of ChatEntity records in items alongside what BaseEntity
 * carries.
 */
package com.quavoto.douservice.entity;

import java.io.Serializable;
import java.util.List;

public class ChatListEntity extends BaseEntity  implements Serializable {

    private List<ChatEntity> items;

    public List<ChatEntity> getItems() {
        return items;
    }

    public void setItems(List<ChatEntity> items) {
        this.items = items;
    }
}
