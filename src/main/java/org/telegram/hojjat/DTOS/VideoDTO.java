package org.telegram.hojjat.DTOS;

/**
 * Video and gif content. bitrate and duration come from the downloaded file.
 */
public class VideoDTO extends BaseContentDTO {
    private Integer bitrate;
    private Integer duration;

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
}
