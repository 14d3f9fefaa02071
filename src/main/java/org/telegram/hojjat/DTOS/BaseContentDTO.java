/*
 * Holds one item of channel content: its channel, id, type, body, publish date, thumbnail, hit
 * count and flag, plus a metadata string kept as JSON text. addMetaData rewrites that JSON string
 * on each call. The thumbnail size, file name and chat id getters read it lazily through the
 * private getMetaData overloads and cache the result in transient fields. Identity rests on the
 * channel name and contentId: equals, hashCode and getLink all use that pair, so each needs a
 * channel with a name.
 */
package org.telegram.hojjat.DTOS;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

public class BaseContentDTO {
    /**
     * Short key names stored inside the metadata JSON; getThumbWidth, getThumbHeight, getFileName
     * and getChatId read them back.
     */
    public static final String META_DATA_THUMBNAIL_WIDTH = "tw";
    public static final String META_DATA_THUMBNAIL_HEIGHT = "th";
    public static final String META_DATA_FILE_NAME = "fname";
    public static final String META_DATA_CHAT_ID = "chid";
    private static final String TAG = "BaseContentDTO";
    private ChannelDTO channel;
    private long contentId;
    private String type;
    private String body;
    private long publishDate;
    private String thumbnail;
    private long hits;
    private String metadata;
    private int flag;
    public transient TLRPC.Message messageOwner;
    /**
     * Caches filled on the first getter call, where null means "not read yet". A later addMetaData
     * for the same key does not change a value that is already cached.
     */
    private transient Integer thumbWidth, thumbHeight;
    private transient String fileName;
    private transient Integer chatId;

    public BaseContentDTO() {

    }

    public BaseContentDTO(ChannelDTO channel, Long id, String type, String body, Long publishDate, String thumb) {
        setChannel(channel);
        setContentId(id);
        setType(type);
        setBody(body);
        setPublishDate(publishDate);
        setThumbnail(thumb);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(long publishDate) {
        this.publishDate = publishDate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public ChannelDTO getChannel() {
        return channel;
    }

    public void setChannel(ChannelDTO channel) {
        this.channel = channel;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getHits() {
        return hits;
    }

    public void setHits(long hits) {
        this.hits = hits;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "BaseContentDTO{" +
                "channel=" + channel +
                ", contentId=" + contentId +
                ", type='" + type + '\'' +
                ", body='" + body + '\'' +
                ", publishDate=" + publishDate +
                ", thumbnail='" + thumbnail + '\'' +
                ", hits=" + hits +
                '}';
    }

    /**
     * Parses the current JSON text, puts the key and serializes it again. A null metadata starts
     * from an empty object. A JSONException is swallowed, which leaves metadata as it was.
     */
    public void addMetaData(String key, Object value) {
        if (metadata == null)
            metadata = new JSONObject().toString();
        try {
            JSONObject jsonObject = new JSONObject(metadata);
            jsonObject.put(key, value);
            metadata = jsonObject.toString();
        } catch (JSONException e) {

        }
    }

    /**
     * Returns the value for key, or the given default when the key is absent, because getString
     * throws JSONException on a missing key. org.json's getString also turns non-string values
     * into text, so a stored number comes back as its digits. A null metadata is first set to an
     * empty object.
     */
    private String getMetaData(String key, String value) {
        if (metadata == null)
            metadata = new JSONObject().toString();
        try {
            JSONObject jsonObject = new JSONObject(metadata);
            value = jsonObject.getString(key);
        } catch (JSONException e) {

        }
        return value;
    }

    /**
     * Goes through the string overload with the default as text, then parses the result. With
     * metadata {"tw":120}, a call for "tw" with default 0 gets "120" and returns 120. A missing
     * key gives back "0", so the result is 0. A non-numeric value makes Integer.valueOf throw, and
     * the default is returned.
     */
    private int getMetaData(String key, int value) {
        try {
            value = Integer.valueOf(getMetaData(key, value + ""));
        } catch (Exception e) {

        }
        return value;
    }

    public int getThumbWidth() {
        if (thumbWidth == null)
            thumbWidth = getMetaData(META_DATA_THUMBNAIL_WIDTH, 0);
        return thumbWidth;
    }

    public int getThumbHeight() {
        if (thumbHeight == null)
            thumbHeight = getMetaData(META_DATA_THUMBNAIL_HEIGHT, 0);
        return thumbHeight;
    }

    public String getFileName() {
        if (fileName == null)
            fileName = getMetaData(META_DATA_FILE_NAME, "");
        return fileName;
    }

    public int getChatId() {
        if (chatId == null)
            chatId = getMetaData(META_DATA_CHAT_ID, 0);
        return chatId;
    }

    /**
     * Joins the channel's name and the content id with a slash after the fixed telegram.me prefix.
     * It throws if channel is null.
     */
    public String getLink() {
        return "https://telegram.me/" + getChannel().getName() + "/" + getContentId();
    }

    /**
     * Two items are equal, and hash alike, when they share a channel name and a contentId. Both
     * objects need a channel with a name.
     */
    @Override
    public boolean equals(Object obj) {
        // A non-BaseContentDTO argument falls back to Object's identity comparison.
        return obj instanceof BaseContentDTO ? channel.getName().equals(((BaseContentDTO) obj).channel.getName())
                && contentId == ((BaseContentDTO) obj).getContentId() : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Mixes the name's hash with the 64-bit contentId folded to 32 bits, using the same two
        // fields as equals so equal objects hash alike.
        return 31 * channel.getName().hashCode() + (int) (contentId ^ (contentId >>> 32));
    }

    /**
     * Each value is a distinct power of two, so flags can be combined with bitwise OR and tested
     * with AND. They are static but not final.
     */
    public static class ContentFlags{
        public static int SELF_FORWARDED = 1;
        public static int PUBLIC_CHANNEL_FORWARDED = 2;
        public static int OTHER_FORWARDED = 4;
    }
}
