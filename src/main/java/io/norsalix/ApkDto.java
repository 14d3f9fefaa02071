package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APK that an ad offers: the package, its version code and where the file is downloaded from.
 * ApkManager keeps the file as pkg + "_" + version.
 */
class ApkDto implements Parcelable, Serializable {
    String pkg;
    int version;
    String url;

    private ApkDto() {
    }

    /**
     * "pkg", "ver" and "url" are all required.
     */
    static ApkDto fromJson(JSONObject data) throws JSONException {
        ApkDto dto = new ApkDto();
        dto.pkg = data.getString("pkg");
        dto.version = data.getInt("ver");
        dto.url = data.getString("url");
        return dto;
    }

    /**
     * Reads pkg, version, url, in the order writeToParcel writes them.
     */
    protected ApkDto(Parcel in) {
        pkg = in.readString();
        version = in.readInt();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkg);
        dest.writeInt(version);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ApkDto> CREATOR = new Parcelable.Creator<ApkDto>() {
        @Override
        public ApkDto createFromParcel(Parcel in) {
            return new ApkDto(in);
        }

        @Override
        public ApkDto[] newArray(int size) {
            return new ApkDto[size];
        }
    };

    @Override
    public String toString() {
        return "ApkDto{" +
                "pkg='" + pkg + '\'' +
                ", version=" + version +
                ", url='" + url + '\'' +
                '}';
    }
}
