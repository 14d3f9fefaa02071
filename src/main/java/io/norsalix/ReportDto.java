/*
 * Describes a goal report of type INSTALL or TEL_JOIN with a parameter and a ttl. It round-trips
 * through JSON keys "t", "param" and "ttl", and through a Parcel in that same order.
 */
package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class ReportDto implements Parcelable, Serializable {
    private ReportDto() {
        // ttl stays 3600 when the JSON has no "ttl" key.
        ttl = 3600;
    }

    enum ReportType {
        INSTALL, TEL_JOIN
    }

    ReportType type;
    String param;
    int ttl;

    static ReportDto fromJson(JSONObject data) throws JSONException {
        ReportDto dto = new ReportDto();
        // The type is stored as its ordinal, so "t" 0 is INSTALL and 1 is TEL_JOIN. Any other
        // value throws ArrayIndexOutOfBoundsException, and reordering the enum would change the
        // meaning of stored data.
        dto.type = ReportType.values()[data.getInt("t")];
        dto.param = data.getString("param");
        if (data.has("ttl"))
            dto.ttl = data.getInt("ttl");
        return dto;
    }

    JSONObject asJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("t", type.ordinal());
        jo.put("param", param);
        // asJson always writes ttl, so fromJson on its output keeps the value instead of falling
        // back to the default.
        jo.put("ttl", ttl);

        return jo;
    }

    protected ReportDto(Parcel in) {
        type = ReportType.values()[in.readInt()];
        param = in.readString();
        ttl = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeString(param);
        dest.writeInt(ttl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReportDto> CREATOR = new Parcelable.Creator<ReportDto>() {
        @Override
        public ReportDto createFromParcel(Parcel in) {
            return new ReportDto(in);
        }

        @Override
        public ReportDto[] newArray(int size) {
            return new ReportDto[size];
        }
    };

    @Override
    public String toString() {
        return "ReportDto{" +
                "type=" + type +
                ", param='" + param + '\'' +
                ", ttl=" + ttl +
                '}';
    }
}
