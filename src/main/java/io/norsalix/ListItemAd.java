/*
 * Flattens an Ad whose data is a ListItemDto into a list item the client can show. The constructor
 * copies and normalises the fields once, and the getters hand them out. getIntent, getApkFile and
 * installApk turn stored strings into Android objects only when asked. The secret key and info
 * text come from the caller, and the apk field holds only a file name inside the directory that
 * ApkManager.getApksDir returns.
 */
package io.norsalix;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class ListItemAd {
    /**
     * Fallback render time in seconds, used when the DTO's duration is zero or negative;
     * getDuration converts it to milliseconds.
     */
    private static final int DEFAULT_RENDER_DURATION = 600;
    private String title, text, imageLink, labelUrl;
    private Integer backgroundColor;
    private String backgroundImage;
    private String link;
    private Integer index;
    private Integer duration;
    private long order;
    private Integer flags;
    private String intentUri;
    private String telegramAction;
    private String secretKey;
    private String infoText;
    private String landingUrl, apk;

    ListItemAd(Ad ad, String secret,
               String infoText, String labelUrl) {
        order = ad.data.order;
        // Every cast assumes ad.data is a ListItemDto; any other AdDto subtype throws
        // ClassCastException here.
        title = ((ListItemDto) (ad.data)).title;
        text = ((ListItemDto) (ad.data)).text;
        imageLink = ((ListItemDto) (ad.data)).image;
        backgroundColor = ((ListItemDto) (ad.data)).bg != null ?
                AdViewUtil.parseArgbColor(((ListItemDto) (ad.data)).bg) :
                null;
        backgroundImage = ((ListItemDto) (ad.data)).backgroundImage;
        // a negative index means a random position below its absolute value
        index = ((ListItemDto) (ad.data)).index >= 0 ?
                ((ListItemDto) (ad.data)).index :
                (int) (Math.random() * (-((ListItemDto) (ad.data)).index));
        duration = ((ListItemDto) (ad.data)).duration > 0 ?
                ((ListItemDto) (ad.data)).duration : DEFAULT_RENDER_DURATION;
        landingUrl = ad.data.landing != null ? ad.data.landing.url : null;
        // The file name joins package and version, so package p with version 3 gives "p_3", and
        // each version gets its own file.
        apk = ad.data.apk != null ? (ad.data.apk.pkg + "_" + ad.data.apk.version) : null;
        telegramAction = ad.data.telegramAction;
        // The mobile link takes precedence over the plain link when both are set.
        link = ad.data.mobileLink != null ? ad.data.mobileLink : ad.data.link;
        intentUri = ad.data.intent;
        flags = ad.data.flags;
        this.secretKey = secret;
        this.infoText = infoText;
        // A label URL of "none" is stored as null, so callers see the same value as when no label
        // was sent.
        this.labelUrl = "none".equals(labelUrl) ? null : labelUrl;
    }

    long getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getLabelUrl() {
        return labelUrl;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getDuration() {
        // Duration is stored in seconds; the default 600 comes out as 600000 ms.
        return duration * 1000;
    }

    public String getLink() {
        return link;
    }

    public boolean hasIntent() {
        return intentUri != null;
    }

    public Intent getIntent() {
        return hasIntent() ? AdViewUtil.parseIntentString(intentUri) : null;
    }

    public String getTelegramAction() {
        return telegramAction;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getInfoText() {
        return infoText;
    }

    public boolean hasApk() {
        return apk != null;
    }

    public File getApkFile(Context context) {
        return hasApk() ? new File(ApkManager.getApksDir(context), apk) : null;
    }

    public void installApk(Context context) {
        AdViewUtil.installApk(context, getApkFile(context));
    }
}
