/*
 * Holds a redirect plus campaign and app ids. Only the two ids have setters, and no getters are
 * defined here.
 */
package org.telegram.hojjat.DTOS;

public class TapSourceDTO {
    private String redirect;
    private String campaignId;
    private String appId;

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
