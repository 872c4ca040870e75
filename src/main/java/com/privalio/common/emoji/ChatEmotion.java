package com.privalio.common.emoji;

/**
 * One cell of the emoji panel: the drawable id and the "[tag]" text it stands for. Padding cells
 * have neither; the delete cell has only the delete drawable.
 */
public class ChatEmotion {
    private int id;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
