/*
 * Declares loadMedia, the single operation for loading bookmarked media by type.
 */
package org.telegram.armin.ui.Modules.Media;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public interface BookmarksMediaPresenter {
    public void loadMedia(final int type, final int classGuid, final ArrayList<MessageObject> existingMessages);
}
