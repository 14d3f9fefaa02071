package io.norsalix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A UR ad served to the client: what a chat shows, with the visuals that the request's options
 * accept. The secret key names this serving in the render, click and landing calls.
 */
public class URAd {
    private long order;
    private String secretKey;
    private List<Visual> visuals;

    URAd(Ad ad, String secret, List<Visual> visuals) {
        order = ad.data.order;
        secretKey = secret;
        this.visuals = visuals;
    }

    long getOrder() {
        return order;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public List<Visual> getVisuals() {
        return visuals;
    }

    public static class Visual implements Serializable {
        String mimeType;
        String url;

        Visual(String mimeType, String url) {
            this.mimeType = mimeType;
            this.url = url;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * What a UR ad request asks for: the channel it is shown in and the kinds of visual the
     * client can show. Without setAcceptableVisuals every kind is accepted.
     */
    public static class Options {
        Long tchId;
        Integer tchMembers;
        String tchData;
        List<VisualTypes> acceptableVisuals;

        public Options() {
        }

        public void setTchId(long tchId) {
            this.tchId = tchId;
        }

        public void setTchMembers(int tchMembers) {
            this.tchMembers = tchMembers;
        }

        /**
         * The dialog key of the chat, such as "tch:123"; reported as the source of clicks.
         */
        public void setTchData(String tchData) {
            this.tchData = tchData;
        }

        public void setAcceptableVisuals(VisualTypes... types) {
            acceptableVisuals = Arrays.asList(types);
        }

        boolean accepts(VisualTypes type) {
            return acceptableVisuals == null || acceptableVisuals.contains(type);
        }

        /**
         * The visuals among the given ones whose kind is accepted; "image/..." types are IMAGE,
         * any other kind is not offered by VisualTypes and so is never accepted when a list is set.
         */
        List<Visual> acceptedVisuals(List<Visual> visuals) {
            List<Visual> accepted = new ArrayList<>();
            for (Visual v : visuals) {
                if (acceptableVisuals == null
                        || (v.mimeType.startsWith("image/") && accepts(VisualTypes.IMAGE))) {
                    accepted.add(v);
                }
            }
            return accepted;
        }

        public enum VisualTypes {
            NO_VISUAL, IMAGE
        }
    }
}
