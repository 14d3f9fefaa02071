/*
 * Carries a landing target, which is a URL plus a type, built from JSON by fromJson or restored
 * from a Parcel through CREATOR. The type travels as its enum ordinal, both under JSON key "t" and
 * in the parcel. The parcel holds url first, then type, and the Parcel constructor and
 * writeToParcel must keep that order in step.
 */
package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class LandingDto implements Parcelable, Serializable {

    String url;
    Type type;

    static enum Type {
        image
    }

    static LandingDto fromJson(JSONObject data) throws JSONException {
        LandingDto dto = new LandingDto();
        // The ordinal indexes Type.values(). Because image is the only constant, any "t" other
        // than 0 throws ArrayIndexOutOfBoundsException.
        dto.type = Type.values()[data.getInt("t")];
        dto.url = data.getString("url");

        return dto;
    }


    LandingDto() {
    }

    public Type getType() {
        return type;
    }


    protected LandingDto(Parcel in) {
        url = in.readString();
        // Reads back the ordinal that writeToParcel wrote; a null type would already have failed
        // there on type.ordinal().
        type = Type.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LandingDto> CREATOR = new Parcelable.Creator<LandingDto>() {
        @Override
        public LandingDto createFromParcel(Parcel in) {
            return new LandingDto(in);
        }

        @Override
        public LandingDto[] newArray(int size) {
            return new LandingDto[size];
        }
    };

    @Override
    public String toString() {
        return "LandingDto{" +
                "url='" + url + '\'' +
                ", type=" + type +
                '}';
    }
}
