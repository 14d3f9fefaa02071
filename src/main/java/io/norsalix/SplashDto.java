package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a splash ad. It carries only the common AdDto fields: the app asks whether a splash
 * ad is available (Norsalix.isSplashAvailable) and shows none itself.
 */
class SplashDto extends AdDto implements Parcelable, Serializable {
    private SplashDto() {
        super();
    }

    static SplashDto fromJson(JSONObject data) throws JSONException {
        SplashDto dto = new SplashDto();
        dto.type = AdType.SPLASH;
        return dto;
    }

    protected SplashDto(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SplashDto> CREATOR = new Parcelable.Creator<SplashDto>() {
        @Override
        public SplashDto createFromParcel(Parcel in) {
            return new SplashDto(in);
        }

        @Override
        public SplashDto[] newArray(int size) {
            return new SplashDto[size];
        }
    };
}
