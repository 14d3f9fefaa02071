/*
 * Payload for a text push: title, text, link, a version range minv..maxv, an order and a
 * render-once switch.
 */
package org.telegram.hojjat.DTOS.push;

import ir.teletalk.app.R;

import org.telegram.messenger.LocaleController;

public class MessageDataDTO {

    private String title;
    private String text;
    private String link;
    private Integer minv;
    private Integer maxv;
    private Integer order;
    private Boolean renderOnce;

    public Integer getMaxv() {
        // Missing bounds give the widest range, from 0 to Integer.MAX_VALUE.
        return maxv!=null?maxv:Integer.MAX_VALUE;
    }

    public Integer getMinv() {
        return minv!=null?minv:0;
    }

    public Boolean renderOnce() {
        return renderOnce != null?renderOnce:false;
    }

    public Integer getOrder(){
        return order;
    }

    public String getText(){
        return text!=null?text:"";
    }

    public String getTitle(){
        // Without a title, the localized app name is used. getOrder and getLink may return null.
        return title!=null? title : LocaleController.getString("AppName", R.string.AppName);
    }

    public String getLink(){
        return link;
    }
}
