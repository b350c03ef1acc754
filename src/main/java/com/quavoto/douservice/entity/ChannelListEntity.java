/*
 * Serializable holder for a list of ChannelItem entries, adding only an items field to what
 * BaseEntity carries.
 */
package com.quavoto.douservice.entity;

import java.io.Serializable;
import java.util.List;

public class ChannelListEntity extends BaseEntity  implements Serializable {

    private List<ChannelItem> items;

    public void setItems(List<ChannelItem> items) {
        this.items = items;
    }

    public List<ChannelItem> getItems() {
        return items;
    }

}
