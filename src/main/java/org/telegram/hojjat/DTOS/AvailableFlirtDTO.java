package org.telegram.hojjat.DTOS;

/**
 * Today's radar requests: how many the user may send and how many were sent.
 */
public class AvailableFlirtDTO {
    private Integer limit;
    private Integer used;

    public Integer getLimit() {
        return limit;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }
}
