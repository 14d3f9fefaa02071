package org.telegram.hojjat.DTOS;

/**
 * status 0: the version is the latest, 1: a newer one is out, 2: the version is too old and must
 * be updated. link points to the latest version.
 */
public class VersionDTO {
    private int status;
    private String link;

    public int getStatus() {
        return status;
    }

    public String getLink() {
        return link;
    }
}
