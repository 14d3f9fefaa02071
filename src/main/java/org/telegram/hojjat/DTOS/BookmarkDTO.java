package org.telegram.hojjat.DTOS;

/**
 * A bookmark kept on the server. contentId is the message id, and metadata is the MessageRef as
 * JSON text. A disabled bookmark has enabled false.
 */
public class BookmarkDTO {
    private Long id;
    private int chatId;
    private int contentId;
    private String metadata;
    private Boolean enabled;

    public Long getId() {
        return id;
    }

    public int getChatId() {
        return chatId;
    }

    public int getContentId() {
        return contentId;
    }

    public String getMetadata() {
        return metadata;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
