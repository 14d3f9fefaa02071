/*
 * Holds a label and its text, filled from a JSON object or rebuilt from a Parcel. It can be passed
 * between Android components as a Parcelable or serialized.
 */
package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class NorsalixLabelDto implements Parcelable, Serializable {
    String label;
    String text;

    /**
     * This constructor is private, so outside the Parcel path instances come only from fromJson.
     */
    private NorsalixLabelDto() {
    }

    /**
     * getString throws JSONException if "l" or "t" is missing. The "t" value is base64-decoded
     * before it is stored in text.
     */
    static NorsalixLabelDto fromJson(JSONObject jsonObject) throws JSONException {
        NorsalixLabelDto dto = new NorsalixLabelDto();
        dto.label = jsonObject.getString("l");
        dto.text = BefrestInternal.Util.decodeBase64(jsonObject.getString("t"));
        return dto;
    }

    /**
     * The fields must be read in the same order writeToParcel writes them, label then text, or the
     * two values end up swapped.
     */
    protected NorsalixLabelDto(Parcel in) {
        label = in.readString();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NorsalixLabelDto> CREATOR = new Parcelable.Creator<NorsalixLabelDto>() {
        @Override
        public NorsalixLabelDto createFromParcel(Parcel in) {
            return new NorsalixLabelDto(in);
        }

        @Override
        public NorsalixLabelDto[] newArray(int size) {
            return new NorsalixLabelDto[size];
        }
    };
}
