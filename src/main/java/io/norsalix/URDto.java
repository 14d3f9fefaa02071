package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a UR ad (the ad a chat shows): title and text, plus the visuals the client may pick
 * from by their MIME type.
 */
class URDto extends AdDto implements Parcelable, Serializable {
    String title, text;
    ArrayList<URAd.Visual> visuals = new ArrayList<>();

    private URDto() {
        super();
    }

    /**
     * title and text arrive Base64-encoded like a list item's. "vis" is optional: an array of
     * {"mime", "url"} objects.
     */
    static URDto fromJson(JSONObject data) throws JSONException {
        URDto dto = new URDto();
        dto.type = AdType.UR;
        dto.title = BefrestInternal.Util.decodeBase64(data.getString("title"));
        dto.text = BefrestInternal.Util.decodeBase64(data.getString("text"));
        if (data.has("vis")) {
            JSONArray vis = data.getJSONArray("vis");
            for (int i = 0; i < vis.length(); i++) {
                JSONObject v = vis.getJSONObject(i);
                dto.visuals.add(new URAd.Visual(v.getString("mime"), v.getString("url")));
            }
        }
        return dto;
    }

    /**
     * Reads AdDto fields, title, text, then the visual count and each visual's mime and url, in
     * the order writeToParcel writes them.
     */
    protected URDto(Parcel in) {
        super(in);
        title = in.readString();
        text = in.readString();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            visuals.add(new URAd.Visual(in.readString(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeInt(visuals.size());
        for (URAd.Visual v : visuals) {
            dest.writeString(v.mimeType);
            dest.writeString(v.url);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<URDto> CREATOR = new Parcelable.Creator<URDto>() {
        @Override
        public URDto createFromParcel(Parcel in) {
            return new URDto(in);
        }

        @Override
        public URDto[] newArray(int size) {
            return new URDto[size];
        }
    };
}
