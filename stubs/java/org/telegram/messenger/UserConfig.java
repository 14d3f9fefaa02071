// Stand-in for the messenger core: the signed-in user. Runs and tests set it with setCurrentUser.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.io.File;

public class UserConfig {
    private static volatile TLRPC.User currentUser;

    public static TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(TLRPC.User user) {
        currentUser = user;
    }

    /**
     * The file of the current user's big or small photo, or null when there is no photo or its
     * file is not loaded.
     */
    public static File getCurrentUserProfilePic(boolean big) {
        TLRPC.FileLocation location = getPhotoLocation(big);
        if (location == null) {
            return null;
        }
        File file = FileLoader.getPathToAttach(location);
        return file.exists() ? file : null;
    }

    /**
     * The file name of the current user's big or small photo, whether loaded or not, or null when
     * there is no photo.
     */
    public static String getCurrentUserProfilePicFileName(boolean big) {
        TLRPC.FileLocation location = getPhotoLocation(big);
        return location != null ? FileLoader.getAttachFileName(location) : null;
    }

    private static TLRPC.FileLocation getPhotoLocation(boolean big) {
        TLRPC.User user = currentUser;
        if (user == null || user.photo == null) {
            return null;
        }
        return big ? user.photo.photo_big : user.photo.photo_small;
    }
}
