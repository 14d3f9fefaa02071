/*
 * Upgrade push payload with a version number and a link, both read-only.
 */
package org.telegram.hojjat.DTOS.push;

public class UpgradeDataDTO {

    private int version;
    private String link;

    public int getVersion() {
        return version;
    }

    public String getLink() {
        return link;
    }
}
