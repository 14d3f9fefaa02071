package org.telegram.hojjat.DTOS;

/**
 * A group sent for a locality check: its numeric id as text and a name.
 */
public class GroupDTO {
    private String telegramId;
    private String name;

    public void setTelegramId(String telegramId) {
        this.telegramId = telegramId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
