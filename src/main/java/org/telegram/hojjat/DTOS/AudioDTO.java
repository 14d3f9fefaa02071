/*
 * Receives an audio item's tags and stream figures through setters only; no getters are declared.
 * bitrate and duration are boxed Integers, so each stays null until set, like the tag strings.
 */
package org.telegram.hojjat.DTOS;

/**
 * Music and voice content. The tags, bitrate and duration come from the downloaded file.
 */
public class AudioDTO extends BaseContentDTO {
    private String album;
    private String artist;
    private String genre;
    private String title;
    private Integer bitrate;
    private Integer duration;

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
}
