package org.telegram.hojjat.DTOS;

/**
 * A public channel. name is its public username, telegramId its numeric id as text. A null picture
 * means the picture was not handled yet, and the text "null" means the channel has none.
 */
public class ChannelDTO {
    private String name;
    private String telegramId;
    private String title;
    private String picture;
    private Long hits;

    public String getName() {
        return name;
    }

    public String getTelegramId() {
        return telegramId;
    }

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public Long getHits() {
        return hits;
    }
}
