package io.norsalix;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the server sent it: its payload and the ack strings that are sent back when it is
 * rendered, clicked and its landing clicked. Two ads are the same when order and version match, so
 * an ad the server sends again does not take a second place in a queue.
 */
class Ad implements Serializable {
    private static final String DEFAULT_INFO_TEXT = "Advertisement by Norsalix";

    AdDto data;
    private String renderAck, clickAck, landingClickAck;

    private Ad() {
    }

    /**
     * The payload is read by AdDto.fromJson from the same object. "acks" is optional:
     * {"r": render, "c": click, "l": landing}; a missing ack is "ACK_R_ad:", "ACK_C_ad:" or
     * "ACK_L_ad:" followed by the order.
     */
    static Ad fromJson(JSONObject jObj) throws JSONException {
        Ad ad = new Ad();
        ad.data = AdDto.fromJson(jObj);
        JSONObject acks = jObj.has("acks") ? jObj.getJSONObject("acks") : new JSONObject();
        ad.renderAck = acks.has("r") ? acks.getString("r") : "ACK_R_ad:" + ad.getOrder();
        ad.clickAck = acks.has("c") ? acks.getString("c") : "ACK_C_ad:" + ad.getOrder();
        ad.landingClickAck = acks.has("l") ? acks.getString("l") : "ACK_L_ad:" + ad.getOrder();
        return ad;
    }

    String getOrder() {
        return "" + data.order;
    }

    String getRenderAck() {
        return renderAck;
    }

    String getClickAck() {
        return clickAck;
    }

    String getLandingClickAck() {
        return landingClickAck;
    }

    /**
     * The label's text when the ad has a label, otherwise a default line.
     */
    String getInfoText(Context context) {
        return data.norsalixLabel != null ? data.norsalixLabel.text : DEFAULT_INFO_TEXT;
    }

    /**
     * The label's image URL ("none" for no label) when the ad has a label, otherwise the app's
     * own norsalix_label drawable as a resource URI.
     */
    String getLabelUrl(Context context) {
        return data.norsalixLabel != null ? data.norsalixLabel.label
                : "android.resource://" + context.getPackageName() + "/" + R.drawable.norsalix_label;
    }

    /**
     * True once the ad lived longer than its ttl in seconds (counted from when it was received;
     * -1 means no limit), or AdVersionKeeper holds it outdated or shown maxView times.
     */
    boolean isInvalid() {
        if (data.ttl >= 0 && System.currentTimeMillis() - Long.parseLong(data.ts) > data.ttl * 1000L) {
            return true;
        }
        return AdVersionKeeper.isOutdated(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ad && ((Ad) o).data.order == data.order
                && ((Ad) o).data.version == data.version;
    }

    @Override
    public int hashCode() {
        return (int) (data.order ^ (data.order >>> 32)) * 31 + data.version;
    }
}
