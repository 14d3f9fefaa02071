package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a subtitle ad. It carries only the common AdDto fields; the app shows no subtitle
 * ads, so NorsalixInternal drops them when they arrive.
 */
class SubtitleDto extends AdDto implements Parcelable, Serializable {
    private SubtitleDto() {
        super();
    }

    static SubtitleDto fromJson(JSONObject data) throws JSONException {
        SubtitleDto dto = new SubtitleDto();
        dto.type = AdType.SUBTITLE;
        return dto;
    }

    protected SubtitleDto(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SubtitleDto> CREATOR = new Parcelable.Creator<SubtitleDto>() {
        @Override
        public SubtitleDto createFromParcel(Parcel in) {
            return new SubtitleDto(in);
        }

        @Override
        public SubtitleDto[] newArray(int size) {
            return new SubtitleDto[size];
        }
    };
}
