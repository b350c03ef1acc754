package com.quavoto.douservice.entity;

import java.io.Serializable;

/**
 * One chat message, as talking/list and talking/send return it and as the chat table stores it.
 * id is the server's numeric message id and the table key, so a message saved again replaces its
 * row; uid is the same id as text. type 1 is text, 2 voice (content is the audio URL); direction 1
 * is the user's own message. created_at is in seconds; local_audio_path is set on this device only.
 */
public class ChatEntity implements Serializable {

    /**
     * When it is null, insertion lets SQLite pick the key.
     */
    private Long id;
    private String uid;
    private String user_id;
    private String channel_id;
    /**
     * 0 when missing, which shows as text, because only 2 is voice.
     */
    private int type;
    /**
     * Any value but 1 shows as the channel's message.
     */
    private int direction;
    private String content;
    /**
     * The adapter multiplies by 1000 for display: 90 s becomes 90000 ms.
     */
    private long created_at;
    /**
     * Saving replaces the whole row. Saving the server's copy again with this null clears the
     * stored path.
     */
    private String local_audio_path;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public String getLocal_audio_path() {
        return local_audio_path;
    }

    public void setLocal_audio_path(String local_audio_path) {
        this.local_audio_path = local_audio_path;
    }
}
