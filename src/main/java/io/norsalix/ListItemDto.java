/*
 * List-item ad data on top of AdDto. fromJson reads title and text as Base64, plus the image
 * string and optional index, background colour, background image and duration. The Parcel
 * constructor and writeToParcel handle the same fields after the AdDto part, in the order title,
 * text, image, index, bg, backgroundImage, duration. Both sides must keep that order.
 */
package io.norsalix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class ListItemDto extends AdDto implements Parcelable, Serializable {
    /**
     * Defaults apply when JSON omits "index" or "dr". Index 0 places the item at position 0, and
     * duration -1 is not positive, so ListItemAd replaces it with its default.
     */
    private ListItemDto() {
        super();
        index = 0;
        duration = -1;
    }

    String title, text, image, bg, backgroundImage;
    int index;
    int duration;

    /**
     * A missing "title", "text" or "image" throws JSONException; every other key is optional.
     */
    static ListItemDto fromJson(JSONObject data) throws JSONException {
        ListItemDto dto = new ListItemDto();
        dto.type = AdType.LIST_ITEM;
        dto.title = BefrestInternal.Util.decodeBase64(data.getString("title"));
        dto.text = BefrestInternal.Util.decodeBase64(data.getString("text"));
        dto.image = data.getString("image");
        if (data.has("index")) {
            dto.index = data.getInt("index");
        }
        if (data.has("bg")) {
            dto.bg = data.getString("bg");
        }
        if (data.has("bgi")) {
            dto.backgroundImage = data.getString("bgi");
        }

        if (data.has("dr"))
            dto.duration = data.getInt("dr");

        return dto;
    }

    protected ListItemDto(Parcel in) {
        // The AdDto fields come first in the parcel, matching the super.writeToParcel call in
        // writeToParcel.
        super(in);
        title = in.readString();
        text = in.readString();
        image = in.readString();
        index = in.readInt();
        bg = in.readString();
        backgroundImage = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(image);
        dest.writeInt(index);
        dest.writeString(bg);
        dest.writeString(backgroundImage);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListItemDto> CREATOR = new Parcelable.Creator<ListItemDto>() {
        @Override
        public ListItemDto createFromParcel(Parcel in) {
            return new ListItemDto(in);
        }

        @Override
        public ListItemDto[] newArray(int size) {
            return new ListItemDto[size];
        }
    };

    @Override
    public String toString() {
        return "ListItemDto{" +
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
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", image='" + image + '\'' +
                ", index=" + index +
                ", bg='" + bg + '\'' +
                ", backgroundImage='" + backgroundImage + '\'' +
                ", duration=" + duration +
                '}';
    }
}
