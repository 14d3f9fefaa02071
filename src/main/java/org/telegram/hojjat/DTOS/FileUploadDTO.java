package org.telegram.hojjat.DTOS;

/**
 * An uploaded file as the server stored it. width and height stay null when the server could not
 * read the file as an image.
 */
public class FileUploadDTO {
    private String id;
    private Integer width;
    private Integer height;

    public String getId() {
        return id;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
