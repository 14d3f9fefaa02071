/*
 * Keeps up to 100 recent message ids in a bounded set. They are persisted as one comma-joined
 * string in OddgramPrefs and reloaded on construction.
 */
package org.telegram.hojjat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

public class RecentMessageIds extends BoundedLinkedHashSet<String> {

    Context appContext;
    public RecentMessageIds(Context context) {
        super(100);
        // The application context is kept so the set holds no reference to an activity.
        appContext = context.getApplicationContext();
        loadSavedIds(appContext);
    }

    private void loadSavedIds(Context context){
        String savedIds = OddgramPrefs.getInstance(context).getString("PREF_LAST_RECEIVED_MESSAGES", "");
        // An empty saved string adds nothing rather than one empty id. An id must not contain a
        // comma, or this split breaks it apart.
        if(savedIds.length()>0){
            String[] messageIds = savedIds.split(",");
            for(String messageId : messageIds){
                add(messageId);
            }
        }
    }

    public void saveIds() {
        SharedPreferences.Editor editor = OddgramPrefs.getInstance(appContext).edit();
        editor.putString("PREF_LAST_RECEIVED_MESSAGES", toString());
        editor.apply();
    }

    @Override
    public String toString() {
        // Joins without a trailing comma, so "5" and "9" become "5,9", the form that loadSavedIds
        // splits.
        Iterator<String> i = iterator();
        if (!i.hasNext())
            return "";

        StringBuilder sb = new StringBuilder();
        for (;;) {
            String e = i.next();
            sb.append(e);
            if (! i.hasNext())
                return sb.toString();
            sb.append(',');
        }
    }
}
