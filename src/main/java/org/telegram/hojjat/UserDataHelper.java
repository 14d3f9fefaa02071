package org.telegram.hojjat;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.AvatarImageView;

/**
 * Keeps a snapshot of the current user's profile in OddgramPrefs and compares it with the live
 * user to decide when to push an update to the server.
 */
public class UserDataHelper implements NotificationCenter.NotificationCenterDelegate {

    private static volatile UserDataHelper instance;
    private Context context;
    private int[] observedEvents;
    private String cachedHash;
    private String cachedPhone;
    String lastAvatarFileName;

    public void loadUserBigPhoto() {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.d("UserDataHelper", "needLoadUserBigPhoto");
                final TLRPC.User user = UserConfig.getCurrentUser();
                if (user != null && user.photo != null && user.photo.photo_big != null) {
                    // Sync is deferred until the big picture file lands, because the stored avatar
                    // type switches from SMALL to BIG only once that file exists on disk.
                    AndroidUtilities.runTaskWhenFileLoaded(new Runnable() {
                        @Override
                        public void run() {
                            syncUserData();
                        }
                    }, UserConfig.getCurrentUserProfilePicFileName(true));
                    Log.d("UserDataHelper", "needLoadUserBigPhoto,,,, imageReceiver");
                    final ImageReceiver imageReceiver = new ImageReceiver();
                    // Setting the image on a receiver is what starts the big photo download.
                    imageReceiver.setImage(user.photo.photo_big, null, null, null, true);
                }
            }
        });
    }

    public void downloadUserSmallPhoto() {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.d("UserDataHelper", "needDownloadUserSmallPhoto");

                final TLRPC.User user = UserConfig.getCurrentUser();
                if (user != null && user.photo != null && user.photo.photo_small != null) {
                    // The sync is queued first, so it runs once the small picture file is written.
                    AndroidUtilities.runTaskWhenFileLoaded(new Runnable() {
                        @Override
                        public void run() {
                            syncUserData();
                        }
                    }, UserConfig.getCurrentUserProfilePicFileName(false));
                    Log.d("UserDataHelper", "needDownloadUserSmallPhoto,,,,,");


                    final AvatarDrawable avatarDrawable = new AvatarDrawable(user, true);

                    new AvatarImageView(context).loadImage(
                            user.photo.photo_small, "50_50", avatarDrawable);

                }
            }
        });
    }

    public static UserDataHelper getInstance(Context context) {
        // The first caller's context is the one kept; contexts passed on later calls are ignored.
        UserDataHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (UserDataHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UserDataHelper(context);
                }
            }
        }
        return localInstance;
    }

    public UserDataHelper(Context context) {
        // The application context is held, so the singleton does not keep an activity alive.
        this.context = context.getApplicationContext();
        observedEvents = new int[]{
                NotificationCenter.updateInterfaces,
        };
        // Observers are registered on the UI thread, and removed there too in release().
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                addObservers();
            }
        });
    }

    private void addObservers() {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        for (int evt : observedEvents) {
            notificationCenter.addObserver(this, evt);
        }
    }

    private void removeObservers() {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        for (int evt : observedEvents) {
            notificationCenter.removeObserver(this, evt);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.updateInterfaces) {
            Log.d("UserDataHelper", "updateInterfaces");
            // Expects the first argument to be an Integer update mask.
            int mask = (Integer) args[0];
            if ((mask & MessagesController.UPDATE_MASK_AVATAR) != 0) {
                Log.d("UserDataHelper", "updateInterfaces mask_avatar)");
                File avatarFile = UserConfig.getCurrentUserProfilePic(false);
                String fileName = UserConfig.getCurrentUserProfilePicFileName(false);
                // The same file name as last time means this avatar was already handled, so
                // repeated avatar updates do nothing.
                if (lastAvatarFileName != null && lastAvatarFileName.equals(fileName)) {
                } else {
                    lastAvatarFileName = fileName;
                    // The user has a photo but the file is missing, so the small photo is fetched
                    // first; its load callback runs the sync.
                    if (fileName != null && avatarFile == null) {
                        // The user has an avatar but its file is not on disk
                        Log.d("UserDataHelper", "updateInterfaces avatarFile = null");
                        if (isUserDataChanged())
                            downloadUserSmallPhoto();
                    } else {
                        syncUserData();
                    }
                }
            }
        }
    }

    private void syncUserData() {
        if (isUserDataChanged()) {
            updateUserData(false);
        }
    }

    /**
     * userId must be non-null, since it is unboxed for putLong. Null fields are stored as "",
     * matching how isUserDataChanged reads them.
     */
    public void saveUserData(Long userId) {
        TLRPC.User user = UserConfig.getCurrentUser();
        if (user != null) {
            OddgramPrefs prefs = OddgramPrefs.getInstance(context);
            SharedPreferences.Editor editor = prefs.edit();

            final int id = user.id;
            final String firstName = user.first_name == null ? "" : user.first_name;
            final String lastName = user.last_name == null ? "" : user.last_name;
            final String username = user.username == null ? "" : user.username;
            final String phone = user.phone == null ? "" : user.phone;
            // A photo id of 0 means no photo, matching isAvatarChanged.
            long photoId = user.photo != null ? user.photo.photo_id : 0L;
            editor.putLong("USER_DATA_USER_ID", userId);
            editor.putInt("USER_DATA_TELEGRAM_ID", id);
            editor.putString("USER_DATA_FIRSTNAME", firstName);
            editor.putString("USER_DATA_LASTNAME", lastName);
            editor.putString("USER_DATA_USERNAME", username);
            editor.putString("USER_DATA_PHONE", phone);
            editor.putLong("USER_DATA_PROFILE_PHOTO_ID", photoId);
            editor.apply();
            BefrestManager.getInstance(context).connect(null);
        }
    }

    public void saveUploadedPhoto(AvatarType type, String pic) {
        Log.d("UserDataHelper", "userPhotoUploaded: pic=" + pic + " type=" + type);
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The type is stored by ordinal, so the enum order must stay fixed.
        editor.putInt("USER_DATA_UPLOADED_AVATAR_TYPE", type.ordinal());
        // A null pic is stored as the literal string "null".
        editor.putString("USER_DATA_PROFILE_TELETALK_ID", pic == null ? "null" : pic);
        editor.apply();
    }

    public Long getUserId() {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        // -1 is the "never saved" sentinel and is returned as null.
        long userId = prefs.getLong("USER_DATA_USER_ID", -1L);
        if (userId != -1L)
            return userId;
        else
            return null;
    }

    public void updateUserData(boolean notify) {
        Log.d("UserDataHelper", "updateUserData() called with: notify = [" + notify + "]");
        ApiHelper.getInstance(context).updateCurrentUser(null, null, notify);
    }

    public void setNeedChangeUserNumber(boolean value) {
        if (value) {
            // The current user must be non-null here. commit writes synchronously before the flag
            // below is set.
            OddgramPrefs.getInstance(context).edit().putString("LAST_PHONE_NUMBER", UserConfig.getCurrentUser().phone).commit();
        } else {
            OddgramPrefs.getInstance(context).edit().putString("LAST_PHONE_NUMBER", "").apply();
        }
        OddgramPrefs.getInstance(context).edit().putBoolean("NEED_CHANGE_USER_NUMBER", value).apply();
    }

    /**
     * Stored by ordinal. NO_AVATAR is 0, which equals the default read when no type was ever
     * saved.
     */
    public enum AvatarType {NO_AVATAR, BIG_AVATAR, SMALL_AVATAR;}

    public boolean needChangeUserNumber() {
        return OddgramPrefs.getInstance(context).getBoolean("NEED_CHANGE_USER_NUMBER", false);
    }

    public void sendUserNumberChange(String newPhone, boolean notify) {
        String lastPhoneNumber = OddgramPrefs.getInstance(context).getString("LAST_PHONE_NUMBER", "");
        // An empty value means no earlier number was recorded, so nothing is sent.
        if (!lastPhoneNumber.equals(""))
            ApiHelper.getInstance(context).changeNumber(lastPhoneNumber, newPhone, notify);
    }

    public boolean isUserDataChanged() {
        boolean result = false;

        OddgramPrefs prefs = OddgramPrefs.getInstance(context);

        TLRPC.User user = UserConfig.getCurrentUser();
        if (user != null) {
            final int id = user.id;
            final String firstName = user.first_name == null ? "" : user.first_name;
            final String lastName = user.last_name == null ? "" : user.last_name;
            final String username = user.username == null ? "" : user.username;
            final String phone = user.phone == null ? "" : user.phone;

            // A missing id reads as 0, so any real user id counts as a change until saveUserData
            // runs.
            result = prefs.getInt("USER_DATA_TELEGRAM_ID", 0) != id
                    || !prefs.getString("USER_DATA_FIRSTNAME", "").equals(firstName)
                    || !prefs.getString("USER_DATA_LASTNAME", "").equals(lastName)
                    || !prefs.getString("USER_DATA_USERNAME", "").equals(username)
                    || !prefs.getString("USER_DATA_PHONE", "").equals(phone)
                    || isAvatarChanged()
            ;
        }
        return result;
    }


    private boolean hasProfilePic() {
        return UserConfig.getCurrentUserProfilePic(true) != null;
    }

    /**
     * The current user must be non-null. The type is BIG when the big file is on disk and SMALL
     * otherwise.
     */
    public boolean isAvatarChanged() {
        TLRPC.User user = UserConfig.getCurrentUser();
        long photoId = user.photo != null ? user.photo.photo_id : 0L;
        AvatarType currentType = photoId == 0L ? AvatarType.NO_AVATAR : (hasProfilePic() ? AvatarType.BIG_AVATAR : AvatarType.SMALL_AVATAR);

        OddgramPrefs prefs = OddgramPrefs.getInstance(context);

        return prefs.getLong("USER_DATA_PROFILE_PHOTO_ID", 0L) != photoId
                || prefs.getInt("USER_DATA_UPLOADED_AVATAR_TYPE", 0) != currentType.ordinal();
    }


    public void release() {
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                removeObservers();
            }
        });
        // The instance is cleared at once, while observer removal is posted to the UI thread.
        instance = null;
    }

    @Nullable
    public String getUserHash() {
        // The cache is bypassed while a number change is pending, so the new phone is used.
        if (cachedHash != null && !needChangeUserNumber()) {
            return cachedHash;
        }
        cachedHash = null;
        final String phone = getPhone();
        Long userId = getUserId();
        if (phone != null && userId != null) {
            String encodedPhone = Base64.encodeToString(phone.getBytes(), Base64.NO_WRAP);
            encodedPhone = removeBase64Padding(encodedPhone);
            String encodedUserId = Base64.encodeToString(userId.toString().getBytes(), Base64.NO_WRAP);
            encodedUserId = removeBase64Padding(encodedUserId);
            // The first char encodes the length of the phone part
            String hash = Base64.encodeToString((Character.toChars(encodedPhone.length() + 'a')[0] + encodedPhone + encodedUserId).getBytes(), Base64.NO_WRAP);
            hash = removeBase64Padding(hash);
            cachedHash = hash;
        }
        return cachedHash;
    }

    @Nullable
    public String getPhone() {
        if (cachedPhone != null && !needChangeUserNumber()) {
            return cachedPhone;
        }
        cachedPhone = null;
        TLRPC.User user = UserConfig.getCurrentUser();
        if (user != null) {
            cachedPhone = user.phone;
        }
        return cachedPhone;
    }

    @NonNull
    private String removeBase64Padding(String input) {
        // All '=' characters are stripped, so a decoder must restore padding from the length.
        return input.replace("=", "");
    }
}
