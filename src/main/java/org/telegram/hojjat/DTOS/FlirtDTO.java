/*
 * Plain holder for a flirt record: the flirter and flirtee ids, a status as text, a ttl and a
 * time. FlirtDataDTO.fromFlirtDto copies it into the stored form.
 */
package org.telegram.hojjat.DTOS;

public class FlirtDTO {
    private Long flirteeId;
    private Long flirterId;
    private String status;
    private Long id;
    private int ttl;
    private Long time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFlirterId() {
        return flirterId;
    }

    public void setFlirterId(Long flirterId) {
        this.flirterId = flirterId;
    }

    public Long getFlirteeId() {
        return flirteeId;
    }

    public void setFlirteeId(Long flirteeId) {
        this.flirteeId = flirteeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTtl() {
        // A ttl of zero or less reads as 60. An unset ttl of 0 therefore yields 60, while 30 stays
        // 30.
        return ttl > 0 ? ttl : 60;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
