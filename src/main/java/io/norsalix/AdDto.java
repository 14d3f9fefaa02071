/*
 * Holds the fields shared by every ad kind and moves them between JSON, a Parcel and a debug
 * string. fromJson reads the numeric "type", lets the matching subclass factory build the object,
 * then fills the common fields on it. The Parcel constructor and writeToParcel must keep the same
 * field order, since the constructor reads values back by position. AdType ordinals act as the
 * wire value in both JSON and Parcel form.
 */
package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * norsalix ad object
 */
abstract class AdDto implements Parcelable, Serializable {
    AdType type;
    long order;
    String cat;
    String ts;
    /**
     * Keys absent from the JSON leave these defaults in place: version and ttl -1, maxView 1000,
     * ctl 1, flags 0.
     */
    int version = -1;
    protected String link;
    String mobileLink;
    String intent;
    String telegramAction;
    LandingDto landing;
    ReportDto report;
    ApkDto apk;
    NorsalixLabelDto norsalixLabel;
    int maxView = 1000;
    int ttl = -1;
    int ctl = 1;
    int flags = 0;
    boolean hot;

    AdDto() {
    }

    protected AdDto(Parcel in) {
        // The ordinal written first by writeToParcel picks the enum constant; an ordinal outside 0
        // to 5 throws ArrayIndexOutOfBoundsException.
        type = AdType.values()[in.readInt()];
        order = in.readLong();
        cat = in.readString();
        ts = in.readString();
        version = in.readInt();
        link = in.readString();
        mobileLink = in.readString();
        intent = in.readString();
        telegramAction = in.readString();
        landing = in.readParcelable(LandingDto.class.getClassLoader());
        report = in.readParcelable(ReportDto.class.getClassLoader());
        apk = in.readParcelable(ApkDto.class.getClassLoader());
        norsalixLabel = in.readParcelable(NorsalixLabelDto.class.getClassLoader());
        maxView = in.readInt();
        ttl = in.readInt();
        ctl = in.readInt();
        // hot is read as one byte, so it must sit between ctl and flags here exactly as it is
        // written.
        hot = in.readByte() != 0;
        flags = in.readInt();
    }

    static AdDto fromJson(JSONObject jObj) throws JSONException {
        AdDto ad;

        // For example "type": 2 gives SPLASH; BAD_TYPE (1) and STATIC_BANNER (4) fall to the
        // exception below.
        AdType type = AdType.values()[jObj.getInt("type")];

        if (type == AdType.SUBTITLE)
            ad = SubtitleDto.fromJson(jObj);
        else if (type == AdType.SPLASH)
            ad = SplashDto.fromJson(jObj);
        else if (type == AdType.UR)
            ad = URDto.fromJson(jObj);
        else if (type == AdType.LIST_ITEM)
            ad = ListItemDto.fromJson(jObj);
        else
            throw new RuntimeException("bad message type!");

        // order, cat and ts are read with getters that throw JSONException when the key is
        // missing; the remaining keys are optional and checked with has first.
        ad.order = jObj.getLong("order");
        ad.cat = jObj.getString("cat");
        ad.ts = jObj.getString("ts");
        if (jObj.has("ver"))
            ad.version = jObj.getInt("ver");
        if (jObj.has("link"))
            ad.link = jObj.getString("link");
        if (jObj.has("mlink"))
            ad.mobileLink = jObj.getString("mlink");
        if (jObj.has("intent"))
            ad.intent = jObj.getString("intent");
        if (jObj.has("tgaction"))
            ad.telegramAction = BefrestInternal.Util.decodeBase64(jObj.getString("tgaction"));
        if (jObj.has("lnd"))
            ad.landing = LandingDto.fromJson(jObj.getJSONObject("lnd"));
        if (jObj.has("report"))
            ad.report = ReportDto.fromJson(jObj.getJSONObject("report"));
        if (jObj.has("apk"))
            ad.apk = ApkDto.fromJson(jObj.getJSONObject("apk"));
        if (jObj.has("rl"))
            ad.norsalixLabel = NorsalixLabelDto.fromJson(jObj.getJSONObject("rl"));
        if (jObj.has("mv"))
            ad.maxView = jObj.getInt("mv");
        if (jObj.has("hot"))
            ad.hot = jObj.getBoolean("hot");
        if (jObj.has("ttl"))
            ad.ttl = jObj.getInt("ttl");
        if (jObj.has("ctl"))
            ad.ctl = jObj.getInt("ctl");
        if (jObj.has("flags"))
            ad.flags = jObj.getInt("flags");

        // Whatever "ts" held, the stored ts becomes the parse time in milliseconds as a decimal
        // string.
        ad.ts = "" + System.currentTimeMillis();
        return ad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeLong(order);
        dest.writeString(cat);
        dest.writeString(ts);
        dest.writeInt(version);
        dest.writeString(link);
        dest.writeString(mobileLink);
        dest.writeString(intent);
        dest.writeString(telegramAction);
        dest.writeParcelable(landing, flags);
        dest.writeParcelable(report, flags);
        dest.writeParcelable(apk, flags);
        dest.writeParcelable(norsalixLabel, flags);
        dest.writeInt(maxView);
        dest.writeInt(ttl);
        dest.writeInt(ctl);
        dest.writeByte((byte) (hot ? 1 : 0));
        dest.writeInt(this.flags);
    }

    /**
     * Constant order is part of the format: inserting or moving a constant changes which type
     * every stored ordinal maps to.
     */
    enum AdType {
        SUBTITLE,
        BAD_TYPE,
        SPLASH, UR, STATIC_BANNER, LIST_ITEM
    }

    @Override
    public String toString() {
        return "AdDto{" +
                "type=" + type +
                ", order=" + order +
                ", cat='" + cat + '\'' +
                ", ts='" + ts + '\'' +
                ", version=" + version +
                ", link='" + link + '\'' +
                ", mobileLink='" + mobileLink + '\'' +
                ", intent='" + intent + '\'' +
                ", telegramAction='" + telegramAction + '\'' +
                ", landing=" + landing +
                ", report=" + report +
                ", apk=" + apk +
                ", norsalixLabel=" + norsalixLabel +
                ", maxView=" + maxView +
                ", ttl=" + ttl +
                ", ctl=" + ctl +
                ", hot=" + hot +
                ", flags=" + flags +
                '}';
    }
}
