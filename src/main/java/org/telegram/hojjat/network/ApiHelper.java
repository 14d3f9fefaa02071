/*
 * Reports this client's channel and content activity, profile, location, bookmarks, moderation
 * actions and settings requests to a backend through OddgramService, and turns the replies into
 * NotificationCenter events, preference writes or local bookmark database changes. Most public
 * methods first call isAuthenticated, which loads a token and secret from UserDataHelper into
 * fields that later calls reuse. Channel and content logging run on a private HandlerThread and
 * chain into sync steps: a successful log leads to an image or thumbnail upload when none is
 * recorded, then to an update call, and a content update logs once more without chaining again.
 * Profile updates follow a similar chain, uploading the avatar before sending the user record.
 * Replies arrive through Retrofit callbacks; failures are mostly ignored or reported as a failure
 * notification.
 */
package org.telegram.hojjat.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.telegram.armin.messages.MessageRef;
import org.telegram.armin.ui.Modules.Bookmarks.BookmarkDatabase;
import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.InviteHelper;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.UserDataHelper.AvatarType;
import org.telegram.hojjat.DTOS.AckDTO;
import org.telegram.hojjat.DTOS.AudioDTO;
import org.telegram.hojjat.DTOS.AvailableFlirtDTO;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.DTOS.BookmarkDTO;
import org.telegram.hojjat.DTOS.ChannelDTO;
import org.telegram.hojjat.DTOS.FeatureSpecDTO;
import org.telegram.hojjat.DTOS.FileUploadDTO;
import org.telegram.hojjat.DTOS.FlirtDTO;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.GroupDTO;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.DTOS.VersionDTO;
import org.telegram.hojjat.DTOS.VideoDTO;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One shared instance is reached through getInstance; its credential fields and its handler thread
 * serve every request method below.
 */
public class ApiHelper {
    /**
     * Application context taken in the constructor, so the helper keeps no reference to the
     * caller's Activity or Service.
     */
    private Context appContext;
    /**
     * Filled by refreshCredentials from UserDataHelper.getUserHash and sent as the first
     * credential with most requests; null until isAuthenticated has run once with saved user data.
     */
    private String userToken;
    /**
     * Filled by refreshCredentials from UserDataHelper.getPhone; sent with almost every request,
     * including the few that skip isAuthenticated and therefore use whatever value was loaded
     * earlier.
     */
    private String userSecret;
    private final OddgramService service;
    /**
     * Bound to the Looper of ApiHelperThread; logChannel, logContent, fetchHots and the delayed
     * thumbnail retry post work here, so those runnables run one at a time in the order they were
     * posted.
     */
    private final Handler handler;

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * helper whose constructor has not finished.
     */
    private static volatile ApiHelper instance;

    /**
     * The first call builds the helper from the given context; every later call returns that same
     * helper and ignores its argument.
     */
    public static ApiHelper getInstance(Context context) {
        // The unlocked check skips synchronization once the helper exists; the check inside the
        // lock stops two threads that both saw null from building two helpers.
        if (instance == null) {
            synchronized (ApiHelper.class) {
                if (instance == null) {
                    instance = new ApiHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared reference so the next getInstance builds a new helper, whose token and
     * secret are loaded again on first use; callers already holding the old helper keep it.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Public, so a helper can also be built directly; each one starts its own HandlerThread whose
     * Looper backs the handler for the life of the helper.
     */
    public ApiHelper(Context context) {
        this.appContext = context.getApplicationContext();
        // The Retrofit interface implementation comes from the service's own factory; every
        // network call in this class goes through it.
        service = OddgramService.ServiceFactory.create(OddgramService.class);
        HandlerThread thread = new HandlerThread("ApiHelperThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The authentication check runs on the caller's thread and only the request itself is posted
     * to the handler. A reply moves on to syncChannel only when it is an HTTP success whose body
     * has error code 0 and a true entity; every other outcome ends the chain silently.
     */
    public void logChannel(final ChannelDTO dto) {
        if (!isAuthenticated()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ApiHelper", "logChannel: " + dto);
                // The channel goes out as separate form values: name, messenger id and hit count,
                // not as JSON.
                service.logChannel(userToken, userSecret, dto.getName(), dto.getTelegramId(), dto.getHits()).enqueue(new Callback<AckDTO<Boolean>>() {
                    @Override
                    public void onResponse(Call<AckDTO<Boolean>> call, Response<AckDTO<Boolean>> response) {
                        if (!response.isSuccessful()) {
                            return;
                        }
                        AckDTO<Boolean> ack = response.body();
                        // The entity is a Boolean that is unboxed here, so the server is expected
                        // to always fill it on error code 0.
                        if (ack.getErrorCode() != 0 || !ack.getEntity()) {
                            return;
                        }
                        // Runs on the Retrofit callback thread, not the handler thread, so the
                        // later upload and update steps start from there.
                        syncChannel(dto);

                    }

                    @Override
                    public void onFailure(Call<AckDTO<Boolean>> call, Throwable t) {
                    }
                });
            }
        });
    }

    /**
     * Sends the current user and the channel as two JSON strings plus the admin id in one request;
     * nothing is sent when the messenger has no current user or no server user id has been saved.
     * The reply is discarded.
     */
    public void logChannelAdmin(ChannelDTO channel, String adminTelegramId) {
        if (!isAuthenticated()) {
            return;
        }
        org.telegram.tgnet.TLRPC.User user = UserConfig.getCurrentUser();
        Long userId = UserDataHelper.getInstance(appContext).getUserId();
        if (user != null && userId != null) {
            UserDTO userDTO = new UserDTO();
            userDTO.setId(userId);
            userDTO.setFirstname(user.first_name);
            userDTO.setLastname(user.last_name);
            userDTO.setUsername(user.username);
            userDTO.setPhone(user.phone);
            // The numeric messenger id is sent as its decimal string, for example 777 becomes
            // "777".
            userDTO.setTelegramId("" + user.id);

            // Gson serializes the DTOs field by field; a fresh Gson is built for each JSON string.
            service.logChannelAdmin(userToken, userSecret, new Gson().toJson(userDTO), new Gson().toJson(channel), adminTelegramId).enqueue(emptyCallback);
        }
    }

    /**
     * When tryAgain is true a confirmed log leads into syncContent, which uploads a thumbnail or
     * sends metadata. updateContent calls this with false, so the cycle log, sync, update, log
     * stops after the second log instead of repeating.
     */
    public void logContent(final BaseContentDTO content, final boolean tryAgain) {
        if (!isAuthenticated()) {
            return;
        }
        // Enum.valueOf needs the exact constant name; a type string that names no constant throws
        // IllegalArgumentException to the caller before anything is posted.
        MessageMediaType mediaType = MessageMediaType.valueOf(content.getType());
        // Documents and unknown types are never logged, so they never reach the sync and update
        // steps either.
        if (mediaType == MessageMediaType.document || mediaType == MessageMediaType.unknown) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ApiHelper", "logContent: " + content);
                // The content goes out as type, content id, channel name, channel messenger id and
                // hit count; getChannel must be non-null here.
                service.contentLog(userToken, userSecret, content.getType(), content.getContentId(), content.getChannel().getName(), content.getChannel().getTelegramId(), content.getHits()).enqueue(new Callback<AckDTO<Boolean>>() {
                    @Override
                    public void onResponse(Call<AckDTO<Boolean>> call, Response<AckDTO<Boolean>> response) {
                        // Checked before the reply is read, so the second log sent after an update
                        // ends here whatever the server answered.
                        if (!tryAgain) {
                            return;
                        }
                        if (!response.isSuccessful()) {
                            return;
                        }
                        AckDTO<Boolean> ack = response.body();
                        if (ack.getErrorCode() != 0 || !ack.getEntity()) {
                            return;
                        }
                        syncContent(content);

                    }

                    @Override
                    public void onFailure(Call<AckDTO<Boolean>> call, Throwable t) {
                    }
                });
            }
        });
    }

    /**
     * Video, image and gif entries without a thumbnail id go to uploadThumbnail first, which sets
     * the thumbnail and calls back here; the second pass then takes the else branch. Example: a
     * video with no thumbnail is uploaded, gets thumbnail id "t1", and then has its duration and
     * bitrate filled before updateContent. Every other type, or one that already has a thumbnail,
     * goes straight to the update.
     */
    private void syncContent(BaseContentDTO content) {
        MessageMediaType mediaType = MessageMediaType.valueOf(content.getType());
        if (content.getThumbnail() == null && (mediaType == MessageMediaType.video || mediaType == MessageMediaType.image || mediaType == MessageMediaType.gif)) {
            uploadThumbnail(content);
        } else {
            updateContent(fillMediaMetadata(content));
        }
    }

    /**
     * Mutates the given DTO in place and returns that same object. Text, image and sticker entries
     * come back untouched; the remaining types are filled from the local media file of the message
     * when it has been downloaded.
     */
    private BaseContentDTO fillMediaMetadata(BaseContentDTO content) {
        MessageMediaType mediaType = MessageMediaType.valueOf(content.getType());
        if (mediaType == MessageMediaType.text || mediaType == MessageMediaType.image || mediaType == MessageMediaType.sticker) {
            return content;
        }
        // messageOwner is the message the DTO was built from; FileLoader maps it to where its
        // media is kept on disk.
        File file = FileLoader.getPathToMessage(content.messageOwner);
        // A missing file only logs; the content is still returned and sent by updateContent
        // without media fields.
        if (!file.exists()) {
            Log.d("ApiHelper", "getCompleteContentUpdateData: File Not Exist");

        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                // A file may carry no bitrate entry; the bitrate then stays unset.
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // Video and gif entries must be VideoDTO instances; a mismatched class throws
                // ClassCastException, which the catch below swallows, leaving the fields unset.
                if (mediaType == MessageMediaType.video || mediaType == MessageMediaType.gif) {
                    VideoDTO videoDTO = (VideoDTO) content;
                    // The retriever returns text, so a bitrate of "128000" becomes 128000; a value
                    // that is not a whole number throws NumberFormatException and is swallowed
                    // below.
                    videoDTO.setBitrate(bitrate != null ? Integer.valueOf(bitrate) : null);
                    // The duration has no null guard: a file without a duration entry throws here,
                    // and because the bitrate was set first it stays filled while the duration
                    // stays unset.
                    videoDTO.setDuration(Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                } else if (mediaType == MessageMediaType.music || mediaType == MessageMediaType.voice) {
                    AudioDTO audioDTO = (AudioDTO) content;
                    audioDTO.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    audioDTO.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    audioDTO.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    audioDTO.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    audioDTO.setBitrate(bitrate != null ? Integer.valueOf(bitrate) : null);
                    // As for video, a missing duration throws into the catch below after the tag
                    // fields and bitrate are already set.
                    audioDTO.setDuration(Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                }
            } catch (Exception e) {
            }
            // Release sits in its own try so the retriever is freed even when setDataSource or a
            // read above failed.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return content;
    }

    /**
     * Builds a JPEG request body from the local media file and uploads it; a reply with an id is
     * applied through applyThumbnail and the content is synced again, which then sends the update.
     * Any failed step ends the chain with no update sent.
     */
    private void uploadThumbnail(final BaseContentDTO content) {
        if (!isAuthenticated()) {
            return;
        }
        Log.d("ApiHelper", "uploadThumbnail: " + content);
        MessageMediaType mediaType = MessageMediaType.valueOf(content.getType());
        File file = FileLoader.getPathToMessage(content.messageOwner);
        if (!file.exists()) {
            // A retry is scheduled only while FileLoader reports this file name as still loading;
            // a file that is neither present nor loading drops the content with no update.
            boolean willRetry = FileLoader.getInstance().isLoadingFile(file.getName());
            if (willRetry) {
                // After 5000 ms syncContent runs again on the handler thread and re-checks the
                // file, so a long download leads to a new check every five seconds until the file
                // appears or loading stops.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncContent(content);
                    }
                }, 5000);
            }
            Log.d("ApiHelper", "uploadThumbnail: FileNotExist!   " + (willRetry ? "will retry" : ""));
        } else {
            // The upload is named after the channel name and content id, for example channel
            // "news" and content id 42 give "news:42".
            String uploadName = content.getChannel().getName() + ":" + content.getContentId();
            RequestBody body;
            // Images are uploaded as the stored file itself; the video and gif branch sends a
            // single decoded frame instead.
            if (mediaType == MessageMediaType.image) {
                body = RequestBody.create(MediaType.parse("image/jpg"), file);
            } else {
                // MINI_KIND asks the platform for a reduced-size frame; a null bitmap, as for an
                // unreadable file, ends the method with nothing sent and no retry.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap == null) return;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The frame is compressed to JPEG at quality 100 into memory, so no temporary file
                // is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                body = RequestBody.create(MediaType.parse("image/jpg"), bos.toByteArray());
            }
            // The last upload argument is false here and for channel images, and true only for the
            // profile picture.
            service.upload(userToken, userSecret, uploadName, body, false).enqueue(new Callback<AckDTO<FileUploadDTO>>() {
                @Override
                public void onResponse(Call<AckDTO<FileUploadDTO>> call, Response<AckDTO<FileUploadDTO>> response) {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    AckDTO<FileUploadDTO> ack = response.body();
                    // A reply counts only when it carries an upload entity with a non-null id.
                    if (ack.getErrorCode() != 0 || ack.getEntity() == null || ack.getEntity().getId() == null) {
                        return;
                    }
                    // Setting the thumbnail first is what sends the following syncContent pass to
                    // the update branch instead of back to the upload.
                    applyThumbnail(content, ack.getEntity());
                    syncContent(content);
                }

                @Override
                public void onFailure(Call<AckDTO<FileUploadDTO>> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Fetches a page of hot content for the given type and passes Retrofit's reply straight to the
     * caller's callback. It does not call isAuthenticated, so it sends userSecret exactly as an
     * earlier call left it; the type is sent in its string form.
     */
    public void fetchHots(final Long timestamp, final MessageMediaType type, final Boolean forceRefresh,
                          final Long offset, final Long pageSize, final Callback<AckDTO<List<BaseContentDTO>>> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.listHots(userSecret, timestamp, "" + type, forceRefresh, offset, pageSize).enqueue(callback);
            }
        });
    }

    /**
     * Records the uploaded id as the thumbnail and stores the reported size as text metadata; a
     * missing width or height becomes "0". Example: width 320 and no height store "320" and "0".
     */
    private BaseContentDTO applyThumbnail(BaseContentDTO content, FileUploadDTO uploaded) {
        content.setThumbnail(uploaded.getId());
        int twidth = uploaded.getWidth() != null ? uploaded.getWidth() : 0;
        int theight = uploaded.getHeight() != null ? uploaded.getHeight() : 0;
        content.addMetaData(BaseContentDTO.META_DATA_THUMBNAIL_WIDTH, "" + twidth);
        content.addMetaData(BaseContentDTO.META_DATA_THUMBNAIL_HEIGHT, "" + theight);
        return content;
    }

    /**
     * Wraps the content in a one-element list so the body is a JSON array, and picks the endpoint
     * by the DTO's runtime class. Any HTTP success, without a look at the error code, triggers one
     * more log with tryAgain false.
     */
    private void updateContent(final BaseContentDTO content) {
        if (!isAuthenticated()) {
            return;
        }
        Log.d("ApiHelper", "updateContent: " + content);
        List<BaseContentDTO> list = new ArrayList<>();
        list.add(content);
        String contentJson = new Gson().toJson(list);

        Call call;
        // VideoDTO is tested before AudioDTO; any other class, such as plain text or image
        // content, goes to the general update endpoint.
        if (content instanceof VideoDTO) {
            call = service.updateVideoContent(userToken, userSecret, contentJson);
        } else if (content instanceof AudioDTO) {
            call = service.updateAudioContent(userToken, userSecret, contentJson);
        } else {
            call = service.updateContent(userToken, userSecret, contentJson);
        }
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // Passing false makes logContent ignore its reply, which closes the log and
                    // update loop.
                    logContent(content, false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });

    }

    /**
     * A null picture sends the channel to uploadChannelImage, which sets the picture to the
     * uploaded id or to the text "null" and calls back here, so the second pass always reaches
     * updateChannel.
     */
    private void syncChannel(ChannelDTO channel) {
        if (channel.getPicture() == null) {
            uploadChannelImage(channel);
        } else {
            updateChannel(channel);
        }
    }

    /**
     * Sends the whole channel as JSON; the reply is discarded through emptyCallback.
     */
    private void updateChannel(ChannelDTO channel) {
        if (!isAuthenticated()) {
            return;
        }
        Log.d("ApiHelper", "updateChannel: " + channel);

        service.updateChannel(userToken, userSecret, new Gson().toJson(channel)).enqueue(emptyCallback);
    }

    /**
     * Finds the channel's small photo in the messenger's local cache and uploads it under the
     * channel name; with no photo at all the channel is updated with the text "null" as its
     * picture.
     */
    private void uploadChannelImage(final ChannelDTO channel) {
        if (!isAuthenticated()) {
            return;
        }
        Log.d("ApiHelper", "uploadChannelImage: " + channel);

        // The messenger id is parsed as an int; a non-numeric id or one outside the int range
        // throws NumberFormatException to the caller.
        int channelId = Integer.valueOf(channel.getTelegramId());
        // Only chats MessagesController already holds are found; an unknown id gives null and is
        // treated like a channel without photo.
        org.telegram.tgnet.TLRPC.Chat chat = MessagesController.getInstance().getChat(channelId);
        TLRPC.FileLocation photo = null;
        if (chat != null && chat.photo != null) {
            photo = chat.photo.photo_small;
        }
        if (photo == null) {
            // The non-null text "null" is what keeps the following syncChannel call from coming
            // back here, so it goes to updateChannel.
            channel.setPicture("null");
            syncChannel(channel);
            return;
        }
        // Cached photos are named volume id, underscore, local id, for example volume 5 and local
        // id 7 give "5_7.jpg" in the cache directory.
        String fileName = photo.volume_id + "_" + photo.local_id + ".jpg";
        File photoFile = new File(FileLoader.getInstance().getDirectory(FileLoader.MEDIA_DIR_CACHE), fileName);
        // A photo not yet downloaded ends the sync: no upload, no update and no retry.
        if (!photoFile.exists()) {
            Log.d("ApiHelper", "uploadChannelImage: File Not Exist!");
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), photoFile);
        service.upload(userToken, userSecret, channel.getName(), body, false).enqueue(new Callback<AckDTO<FileUploadDTO>>() {
            @Override
            public void onResponse(Call<AckDTO<FileUploadDTO>> call, Response<AckDTO<FileUploadDTO>> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                AckDTO<FileUploadDTO> ack = response.body();
                if (ack.getErrorCode() != 0 || ack.getEntity() == null || ack.getEntity().getId() == null) {
                    return;
                }
                // With the server's id as the picture, the next syncChannel pass sends the channel
                // update.
                channel.setPicture(ack.getEntity().getId());
                syncChannel(channel);
            }

            @Override
            public void onFailure(Call<AckDTO<FileUploadDTO>> call, Throwable t) {
            }
        });
    }

    /**
     * pic null means decide from saved state, the text "null" means no avatar, and any other value
     * is an uploaded file id. When notify is set, the outcome is posted as userDataUpdated or
     * userDataUpdateFaild; without a current messenger user only the failure is posted.
     */
    public void updateCurrentUser(final String pic, final AvatarType picType, final boolean notify) {
        final org.telegram.tgnet.TLRPC.User currentUser = UserConfig.getCurrentUser();
        if (currentUser == null) {
            if (notify) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.userDataUpdateFaild);
            }
            return;
        }
        String finalPic = pic;
        AvatarType finalPicType = picType;

        if (pic == null) {
            Log.d("ApiHelper", "updateCurrentUser: pic==null");
            // A changed avatar is uploaded first; the upload calls back here with either the new
            // id or the text "null", never with null, so this branch is not taken twice.
            if (UserDataHelper.getInstance(appContext).isAvatarChanged()) {
                Log.d("ApiHelper", "updateCurrentUser: userAvatarChangedSinceLastUpload");
                uploadCurrentUserProfilePicture(notify);
                return;
            }
            OddgramPrefs prefs = OddgramPrefs.getInstance(appContext);
            // With no change since the last upload, the id and type saved by the last successful
            // update are sent again.
            finalPic = prefs.getString("USER_DATA_PROFILE_TELETALK_ID", null);
            // The saved ordinal indexes AvatarType.values(); with nothing saved the default 0
            // picks the first constant.
            finalPicType = AvatarType.values()[prefs.getInt("USER_DATA_UPLOADED_AVATAR_TYPE", 0)];
            Log.d("ApiHelper", "updateCurrentUser: lastUploadedPhoto: pic=" + finalPic + " picType=" + finalPicType);
        }
        // the string "null" marks a user without avatar
        if ("null".equals(finalPic)) {
            // Sent to the server as a null picture, and saved locally as a null picture of type
            // NO_AVATAR.
            finalPic = null;
            finalPicType = AvatarType.NO_AVATAR;
        }
        Log.d("ApiHelper", "updateCurrentUser: finalPic=" + finalPic + " finalPicType=" + finalPicType);


        // Final copies let the callback save exactly the pair that was sent.
        final AvatarType finalType = finalPicType;
        final String finalPic1 = finalPic;
        // This request carries userSecret but no token and does not call isAuthenticated itself,
        // so it uses the secret as last loaded.
        service.updateUser(userSecret, "" + currentUser.id, currentUser.username, currentUser.first_name, currentUser.last_name, finalPic, currentUser.phone, true).enqueue(new Callback<AckDTO<java.lang.Long>>() {
            @Override
            public void onResponse(Call<AckDTO<java.lang.Long>> call, Response<AckDTO<java.lang.Long>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    // The entity is the server's user id, saved through UserDataHelper; the saved
                    // photo pair feeds the pic == null path of later calls.
                    UserDataHelper.getInstance(appContext).saveUserData(response.body().getEntity());
                    UserDataHelper.getInstance(appContext).saveUploadedPhoto(finalType, finalPic1);
                    if (notify)
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.userDataUpdated);
                } else {
                    if (notify)
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.userDataUpdateFaild);
                }
            }

            @Override
            public void onFailure(Call<AckDTO<java.lang.Long>> call, Throwable t) {
                if (notify)
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.userDataUpdateFaild);
            }
        });
    }

    /**
     * Picks the big profile photo, or else the small one, and uploads it under the user's phone;
     * the reply's id, or the text "null" on any failure or when no photo exists, is passed back to
     * updateCurrentUser, so the user record is still sent after a failed upload.
     */
    private void uploadCurrentUserProfilePicture(final boolean notify) {
        if (!isAuthenticated()) {
            // Without credentials the photo is skipped but the user update is still attempted,
            // marked as having no avatar.
            updateCurrentUser("null", AvatarType.NO_AVATAR, notify);
            return;
        }
        File photoFile = null;
        AvatarType type = AvatarType.BIG_AVATAR;
        Log.d("ApiHelper", "uploadCurrentUserProfilePicture: big");
        photoFile = UserConfig.getCurrentUserProfilePic(true);
        if (photoFile == null) {
            type = AvatarType.SMALL_AVATAR;
            Log.d("ApiHelper", "uploadCurrentUserProfilePicture: small");
            photoFile = UserConfig.getCurrentUserProfilePic(false);
            if (photoFile != null) {
                Log.d("ApiHelper", "uploadCurrentUserProfilePicture: needLoadBig");
                // Asks for the big photo to be loaded for later; this call still uploads the small
                // one and records SMALL_AVATAR.
                UserDataHelper.getInstance(appContext).loadUserBigPhoto();
            }
        }

        final AvatarType finalType = type;
        if (photoFile == null) {
            Log.d("ApiHelper", "uploadCurrentUserProfilePicture: noAvatar");
            updateCurrentUser("null", AvatarType.NO_AVATAR, notify);
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), photoFile);
        // The upload is named by the current user's phone and is the only upload sent with true as
        // its last argument.
        service.upload(userToken, userSecret, UserConfig.getCurrentUser().phone, body, true).enqueue(new Callback<AckDTO<FileUploadDTO>>() {
            @Override
            public void onResponse(Call<AckDTO<FileUploadDTO>> call, Response<AckDTO<FileUploadDTO>> response) {
                if (!response.isSuccessful() || response.body().getErrorCode() != 0 || response.body().getEntity().getId() == null) {
                    updateCurrentUser("null", AvatarType.NO_AVATAR, notify);
                    return;
                }
                // finalType records which size was uploaded, so the saved type matches the file
                // sent.
                updateCurrentUser(response.body().getEntity().getId(), finalType, notify);
            }

            @Override
            public void onFailure(Call<AckDTO<FileUploadDTO>> call, Throwable t) {
                updateCurrentUser("null", AvatarType.NO_AVATAR, notify);
            }
        });
    }

    /**
     * Sends the coordinates with the saved server user id; when notify is set, listeners get
     * userLocationUpdated on an HTTP success with error code 0 and userLocationUpdateFailed for
     * every other outcome, including missing credentials.
     */
    public void locateUser(final Double lat, final Double lng, final boolean notify) {
        if (!isAuthenticated()) {
            if (notify)
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.userLocationUpdateFailed);
            return;
        }
        Long userId = UserDataHelper.getInstance(appContext).getUserId();
        service.locateUser(userToken, userSecret, "" + userId, lat, lng).enqueue(new Callback<AckDTO>() {
            @Override
            public void onResponse(Call<AckDTO> call, Response<AckDTO> response) {
                if (!response.isSuccessful() || response.body().getErrorCode() != 0) {
                    if (notify)
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.userLocationUpdateFailed);
                } else {
                    if (notify)
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.userLocationUpdated);
                }
            }

            @Override
            public void onFailure(Call<AckDTO> call, Throwable t) {
                if (notify)
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.userLocationUpdateFailed);
            }
        });
    }

    /**
     * Unlike locateUser, failures are always posted; a success posts nearbyPeopleResolved with the
     * entity list as its only argument.
     */
    public void fetchNearbyPeople() {
        if (!isAuthenticated()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.nearbyPeopleResolveFailed);
            return;
        }
        Long userId = UserDataHelper.getInstance(appContext).getUserId();
        service.nearbyUsers(userToken, userSecret, userId).enqueue(new Callback<AckDTO<List<UserDTO>>>() {
            @Override
            public void onResponse(Call<AckDTO<List<UserDTO>>> call, Response<AckDTO<List<UserDTO>>> response) {
                if (!response.isSuccessful() || response.body().getErrorCode() != 0) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.nearbyPeopleResolveFailed);
                } else {
                    List<UserDTO> result = response.body().getEntity();
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.nearbyPeopleResolved, result);
                }
            }

            @Override
            public void onFailure(Call<AckDTO<List<UserDTO>>> call, Throwable t) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.nearbyPeopleResolveFailed);
            }
        });
    }

    /**
     * Reports one content item by id and type; the reply is discarded, so callers get no result.
     */
    public void reportContent(Long id, String type) {
        if (!isAuthenticated()) {
            return;
        }
        service.reportContent(userToken, userSecret, id, type).enqueue(emptyCallback);
    }

    /**
     * Same shape as reportContent against the removal endpoint; the reply is discarded.
     */
    public void removeContent(Long id, String type) {
        if (!isAuthenticated()) {
            return;
        }
        service.removeContent(userToken, userSecret, id, type).enqueue(emptyCallback);
    }

    /**
     * Requests an auth string for the given ids and posts it as befrestAuthChanged on an HTTP
     * success with error code 0; every other outcome posts nothing.
     */
    public void fetchBefrestAuth(long userId, int befrestId) {
        if (!isAuthenticated()) {
            return;
        }
        service.getBefrestAuth(userToken, userSecret, userId, befrestId).enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful()) {
                    AckDTO<String> dto = response.body();
                    if (dto.getErrorCode() == 0) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.befrestAuthChanged, dto.getEntity());
                    }
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {
            }
        });
    }


    /**
     * The id the server assigns is stored locally with the chat and message ids. If the call
     * fails, no local record is made from here. A channel bookmark (ref holds its access hash) is
     * stored under the negated channel id and goes to the server as the channel id, the sign that
     * BookmarkDatabase.insertFromServer reads back.
     */
    public void addBookmark(final long chatId, final long messageId, MessageRef ref) {
        if (!isAuthenticated()) {
            return;
        }
        final Long userId = UserDataHelper.getInstance(appContext).getUserId();
        // Without a saved server user id nothing is sent, and no local record is made from here.
        if (userId == null) return;
        // The whole MessageRef is sent as JSON next to the ids.
        service.addBookmark(userToken, userSecret, userId, ref.messageId != 0 ? -chatId : chatId, messageId, new Gson().toJson(ref)).enqueue(new Callback<AckDTO<Long>>() {
            @Override
            public void onResponse(Call<AckDTO<Long>> call, Response<AckDTO<Long>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    Long bookmarkId = response.body().getEntity();
                    // The local row is found by the chat id as it was passed in, not by the value
                    // sent to the server.
                    BookmarkDatabase.getInstance().updateBookmarkId(bookmarkId, chatId, messageId);
                }
            }

            @Override
            public void onFailure(Call<AckDTO<Long>> call, Throwable t) {
            }
        });
    }

    /**
     * Every failure notice is posted on the UI thread. A non-empty list is written to
     * BookmarkDatabase on a new thread, while an empty one is reported as bookmarkListFetchFailed;
     * an HTTP error or non-zero error code posts nothing at all.
     */
    public void listBookmarks(long offset, long limit) {
        if (!isAuthenticated()) {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.bookmarkListFetchFailed);
                }
            });
            return;
        }

        final Long userId = UserDataHelper.getInstance(appContext).getUserId();
        if (userId == null) {
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.bookmarkListFetchFailed);
                }
            });
            return;
        }
        service.listBookmarks(userToken, userSecret, userId, offset, limit).enqueue(new Callback<AckDTO<List<BookmarkDTO>>>() {
            @Override
            public void onResponse(Call<AckDTO<List<BookmarkDTO>>> call, Response<AckDTO<List<BookmarkDTO>>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    final AckDTO<List<BookmarkDTO>> ack = response.body();
                    if (ack.getEntity().size() > 0) {
                        // A plain new thread keeps the database insert off the thread the callback
                        // runs on.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BookmarkDatabase.getInstance().insertFromServer(ack.getEntity());
                            }
                        }).start();
                    } else {
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.bookmarkListFetchFailed);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<AckDTO<List<BookmarkDTO>>> call, Throwable t) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.bookmarkListFetchFailed);
                    }
                });
            }
        });
    }

    /**
     * The local row for this bookmark id is deleted only after the server answers error code 0
     * with a true entity; any other outcome leaves it in place.
     */
    public void disableBookmark(final long id) {
        if (!isAuthenticated()) {
            return;
        }

        final Long userId = UserDataHelper.getInstance(appContext).getUserId();
        if (userId == null) return;
        service.disableBookmark(userToken, userSecret, userId, id).enqueue(new Callback<AckDTO<Boolean>>() {
            @Override
            public void onResponse(Call<AckDTO<Boolean>> call, Response<AckDTO<Boolean>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity()) {
                    BookmarkDatabase.getInstance().deleteByBookmarkId(id);
                }
            }

            @Override
            public void onFailure(Call<AckDTO<Boolean>> call, Throwable t) {
            }
        });
    }

    /**
     * Needs no authentication; the version number is sent as a string, and the reply's status and
     * link are posted together as versionDidLoad.
     */
    public void checkVersion(int version) {
        service.versionStatus(userSecret, "" + version).enqueue(new Callback<AckDTO<VersionDTO>>() {
            @Override
            public void onResponse(Call<AckDTO<VersionDTO>> call, Response<AckDTO<VersionDTO>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    VersionDTO dto = response.body().getEntity();
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.versionDidLoad, dto.getStatus(), dto.getLink());
                }
            }

            @Override
            public void onFailure(Call<AckDTO<VersionDTO>> call, Throwable t) {

            }
        });
    }

    /**
     * A confirmed change clears the need-change flag, which also stops refreshCredentials from
     * reloading the token and phone on every call; the flag is read through ApplicationLoader's
     * context rather than appContext.
     */
    public void changeNumber(final String oldPhone, String newPhone, final boolean notify) {
        if (!isAuthenticated()) {
            return;
        }

        final Long userId = UserDataHelper.getInstance(appContext).getUserId();
        if (userId == null) return;
        service.changeNumber(userToken, userSecret, "" + userId, oldPhone, newPhone).enqueue(new Callback<AckDTO>() {
            @Override
            public void onResponse(Call<AckDTO> call, Response<AckDTO> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    UserDataHelper.getInstance(ApplicationLoader.applicationContext).setNeedChangeUserNumber(false);
                    if (notify) {
                        // The change notice is moved to the UI thread, as the bookmark notices
                        // are.
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.userNumberChanged);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<AckDTO> call, Throwable t) {
            }
        });
    }

    /**
     * The content object rides on both the success and failure notices so listeners can tell which
     * item the result is for.
     */
    public void blockContent(final BaseContentDTO content) {
        if (!isAuthenticated()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentBlockFailed, content);
            return;
        }

        // Only the content id and channel name identify the item to block; getChannel must be
        // non-null.
        service.blockContent(userToken, userSecret, content.getContentId(), content.getChannel().getName()).enqueue(new Callback<AckDTO>() {
            @Override
            public void onResponse(Call<AckDTO> call, Response<AckDTO> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentBlocked, content);
                } else {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentBlockFailed, content);
                }
            }

            @Override
            public void onFailure(Call<AckDTO> call, Throwable t) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentBlockFailed, content);
            }
        });
    }

    /**
     * Success also requires a true entity, which makes it stricter than blockContent.
     */
    public void blockChannel(final String channelName) {
        if (!isAuthenticated()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.channelBlockFailed, channelName);
            return;
        }

        service.blockChannel(userToken, userSecret, channelName).enqueue(new Callback<AckDTO<Boolean>>() {
            @Override
            public void onResponse(Call<AckDTO<Boolean>> call, Response<AckDTO<Boolean>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity()) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.channelBlocked, channelName);
                } else {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.channelBlockFailed, channelName);
                }
            }

            @Override
            public void onFailure(Call<AckDTO<Boolean>> call, Throwable t) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.channelBlockFailed, channelName);
            }
        });
    }

    /**
     * Same notice pattern as blockContent, with its own success and failure names.
     */
    public void dailuteContent(final BaseContentDTO content) {
        if (!isAuthenticated()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentDailuteFaild, content);
            return;
        }

        service.dailuteMessage(userToken, userSecret, content.getContentId(), content.getChannel().getName()).enqueue(new Callback<AckDTO>() {
            @Override
            public void onResponse(Call<AckDTO> call, Response<AckDTO> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentDailuted, content);
                } else {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentDailuteFaild, content);
                }
            }

            @Override
            public void onFailure(Call<AckDTO> call, Throwable t) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.contentDailuteFaild, content);
            }
        });
    }

    /**
     * The othergrams setting is a comma-separated string, for example "a,b" posts the list ["a",
     * "b"]; the list from Arrays.asList is fixed in size.
     */
    public void fetchOtherGrams() {
        if (!isAuthenticated()) {
            return;
        }
        service.getSetting(userToken, userSecret, "othergrams").enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    String result = response.body().getEntity();

                    if (result != null) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.otherGramsLoaded, Arrays.asList(result.split(",")));
                    }
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {
            }
        });
    }

    /**
     * Sends a one-element user list; shouldInviteUser is posted only when the first result is
     * false. A null or empty result, a true one or any failure posts nothing.
     */
    public void checkUserLocality(final org.telegram.tgnet.TLRPC.User user) {
        if (!isAuthenticated()) {
            return;
        }

        List<UserDTO> users = new ArrayList<>();
        UserDTO dto = new UserDTO();
        dto.setUsername(user.username);
        dto.setPhone(user.phone);
        dto.setTelegramId("" + user.id);
        users.add(dto);

        service.checkLocality(userToken, userSecret, new Gson().toJson(users)).enqueue(new Callback<AckDTO<List<Boolean>>>() {
            @Override
            public void onResponse(Call<AckDTO<List<Boolean>>> call, Response<AckDTO<List<Boolean>>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    List<Boolean> result = response.body().getEntity();

                    if (result != null && result.size() > 0 && !result.get(0)) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.shouldInviteUser, user);
                    }
                }
            }

            @Override
            public void onFailure(Call<AckDTO<List<Boolean>>> call, Throwable t) {
            }
        });
    }

    /**
     * The chat's about text is sent in the name field; as with users, only a first result of false
     * posts shouldInviteGroup.
     */
    public void checkGroupLocality(final org.telegram.tgnet.TLRPC.ChatFull chat) {
        if (!isAuthenticated()) {
            return;
        }

        List<GroupDTO> groups = new ArrayList<>();
        GroupDTO dto = new GroupDTO();
        dto.setTelegramId("" + chat.id);
        dto.setName(chat.about);
        groups.add(dto);

        service.checkGroupLocality(userToken, userSecret, new Gson().toJson(groups)).enqueue(new Callback<AckDTO<List<Boolean>>>() {
            @Override
            public void onResponse(Call<AckDTO<List<Boolean>>> call, Response<AckDTO<List<Boolean>>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    List<Boolean> result = response.body().getEntity();

                    if (result != null && result.size() > 0 && !result.get(0)) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.shouldInviteGroup, chat);
                    }
                }
            }

            @Override
            public void onFailure(Call<AckDTO<List<Boolean>>> call, Throwable t) {
            }
        });
    }

    /**
     * The fwd-hdr text is stored under FORWARDED_FROM_HOTS_HEADER on an HTTP success with error
     * code 0, without a null check on the entity.
     */
    public void fetchForwardHeader() {
        if (!isAuthenticated()) {
            return;
        }

        service.getMessageByKey(userToken, userSecret, "fwd-hdr").enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    OddgramPrefs.getInstance(appContext).edit().putString("FORWARDED_FROM_HOTS_HEADER", response.body().getEntity()).apply();
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {
                //ignore
            }
        });
    }

    /**
     * Pending invite ids saved in preferences are sent as one JSON list, and the reply's flags
     * line up with that list by index. Example: ids a and b with results true and false leave only
     * b saved for the next call.
     */
    public void inviteStoredUsers() {
        if (!isAuthenticated()) {
            return;
        }

        Long userId = UserDataHelper.getInstance(appContext).getUserId();
        if (userId == null) return;

        // With nothing saved the default empty set yields an empty list, and no request is made.
        final Set<String> invites = OddgramPrefs.getInstance(appContext).getStringSet("TO_BE_LOGGED_INVITES", new HashSet<String>());

        List<UserDTO> inviteUsers = new ArrayList<>();
        for (String id : invites) {
            UserDTO user = new UserDTO();
            user.setTelegramId(id);
            inviteUsers.add(user);
        }

        if (inviteUsers.size() > 0) {
            service.inviteUsers(userToken, userSecret, "" + userId, new Gson().toJson(inviteUsers)).enqueue(new Callback<AckDTO<List<Boolean>>>() {
                @Override
                public void onResponse(Call<AckDTO<List<Boolean>>> call, Response<AckDTO<List<Boolean>>> response) {
                    if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                        List<Boolean> result = response.body().getEntity();
                        if (result != null) {
                            for (int i = 0; i < result.size(); i++) {
                                if (result.get(i)) {
                                    try {
                                        // A result list longer than the sent list throws on the
                                        // extra index, and the catch skips that entry.
                                        invites.remove(inviteUsers.get(i).getTelegramId());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // The set is written back after every successful reply, even when the
                        // result was null and nothing was removed.
                        OddgramPrefs.getInstance(appContext).edit().putStringSet("TO_BE_LOGGED_INVITES", invites).apply();
                    }
                }

                @Override
                public void onFailure(Call<AckDTO<List<Boolean>>> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Always posts inviteUserTextLoaded: a fresh server text is stored as a one-element list and
     * posted, while missing credentials, an error or a null text post the texts InviteHelper
     * already holds.
     */
    public void fetchInviteText() {
        if (!isAuthenticated()) {
            List<String> results = InviteHelper.getInstance(appContext).getInviteTexts();
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.inviteUserTextLoaded, results);
            return;
        }

        service.getMessageByKey(userToken, userSecret, "msg-invite").enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity() != null) {
                    List<String> results = new ArrayList<>();
                    results.add(response.body().getEntity());
                    InviteHelper.getInstance(appContext).setInviteTexts(results);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.inviteUserTextLoaded, results);
                } else {
                    List<String> results = InviteHelper.getInstance(appContext).getInviteTexts();
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.inviteUserTextLoaded, results);
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {
                List<String> results = InviteHelper.getInstance(appContext).getInviteTexts();
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.inviteUserTextLoaded, results);
            }
        });
    }

    /**
     * The user id is passed through unchanged. A missing entity counts as a failure.
     */
    public void fetchDailyRadarConsumption(String userId) {
        if (!isAuthenticated()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapResolveDailyConsumptionFailed);
            return;
        }

        service.getDailyRadarConsumption(userToken, userSecret, userId).enqueue(new Callback<AckDTO<AvailableFlirtDTO>>() {
            @Override
            public void onResponse(Call<AckDTO<AvailableFlirtDTO>> call, Response<AckDTO<AvailableFlirtDTO>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    AvailableFlirtDTO result = response.body().getEntity();
                    // Only a non-null entity counts; a success without one falls through to the
                    // failure notice below.
                    if (result != null) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapDailyConsumptionResolved, result);
                        return;
                    }
                }

                NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapResolveDailyConsumptionFailed);
            }

            @Override
            public void onFailure(Call<AckDTO<AvailableFlirtDTO>> call, Throwable t) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapResolveDailyConsumptionFailed);
            }
        });
    }

    /**
     * Asks the server to start a request from one user to another; the reply is posted as
     * gapRequestSent, and every failure as gapRequestCouldNotBeSent.
     */
    public void requestGap(Long from, Long to) {
        if (!isAuthenticated()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapRequestCouldNotBeSent);
            return;
        }

        service.letsGap(userToken, userSecret, from, to).enqueue(new Callback<AckDTO<FlirtDTO>>() {
            @Override
            public void onResponse(Call<AckDTO<FlirtDTO>> call, Response<AckDTO<FlirtDTO>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                    FlirtDTO result = response.body().getEntity();
                    if (result != null) {
                        // The time set here is the local clock in milliseconds at the moment the
                        // reply arrived.
                        result.setTime(System.currentTimeMillis());
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapRequestSent, result);
                        return;
                    }
                }

                NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapRequestCouldNotBeSent);
            }

            @Override
            public void onFailure(Call<AckDTO<FlirtDTO>> call, Throwable t) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapRequestCouldNotBeSent);
            }
        });
    }

    /**
     * Sends the new status for the given id; the reply is discarded.
     */
    public void updateGap(Long flirtId, FlirtStatus status) {
        if (!isAuthenticated()) {
            return;
        }

        service.updateGap(userToken, userSecret, flirtId, status).enqueue(emptyCallback);
    }

    /**
     * Without credentials the caller's callback is never invoked, so callers must not rely on it
     * always firing.
     */
    public void getUser(Long userId, Callback<AckDTO<UserDTO>> callback) {
        if (!isAuthenticated()) {
            return;
        }

        service.getUser(userToken, userSecret, userId).enqueue(callback);
    }

    /**
     * Sends the two referrer values with no credentials and no isAuthenticated call, and hands the
     * reply to the caller's callback.
     */
    public void logInstall(String userReferrer, String campaignReferrer, Callback callback) {
        service.logInstall(userReferrer, campaignReferrer).enqueue(callback);
    }

    /**
     * Stores the rbn-hdr text under INVITE_RIBBON_TEXT only when the entity is non-null; failures
     * keep the stored text.
     */
    public void fetchInviteRibbonText() {
        if (!isAuthenticated()) {
            return;
        }

        service.getMessageByKey(userToken, userSecret, "rbn-hdr").enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity() != null) {
                    OddgramPrefs.getInstance(appContext).edit().putString("INVITE_RIBBON_TEXT", response.body().getEntity()).apply();
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {

            }
        });
    }

    /**
     * Stores the msg-flirt-start text under START_FLIRT_MSG; a null entity or any failure keeps
     * the stored value.
     */
    public void fetchFlirtStartMessage() {
        if (!isAuthenticated()) {
            return;
        }

        service.getMessageByKey(userToken, userSecret, "msg-flirt-start").enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity() != null) {
                    OddgramPrefs.getInstance(appContext).edit().putString("START_FLIRT_MSG", response.body().getEntity()).apply();
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {

            }
        });
    }

    /**
     * Stores the msg-flirt-confirm text under ACCEPT_FLIRT_MSG on the same terms as the start
     * message.
     */
    public void fetchFlirtConfirmMessage() {
        if (!isAuthenticated()) {
            return;
        }

        service.getMessageByKey(userToken, userSecret, "msg-flirt-confirm").enqueue(new Callback<AckDTO<String>>() {
            @Override
            public void onResponse(Call<AckDTO<String>> call, Response<AckDTO<String>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity() != null) {
                    OddgramPrefs.getInstance(appContext).edit().putString("ACCEPT_FLIRT_MSG", response.body().getEntity()).apply();
                }
            }

            @Override
            public void onFailure(Call<AckDTO<String>> call, Throwable t) {

            }
        });
    }

    /**
     * Needs no credentials; a non-null spec is handed to AppFeatures.updateFeatures with the app
     * context, and failures leave the current features unchanged.
     */
    public void fetchAppFeatures() {
        service.getAppFeaturesSpec().enqueue(new Callback<AckDTO<FeatureSpecDTO>>() {
            @Override
            public void onResponse(Call<AckDTO<FeatureSpecDTO>> call, Response<AckDTO<FeatureSpecDTO>> response) {
                if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity() != null) {
                    AppFeatures.updateFeatures(appContext, response.body().getEntity());
                }
            }

            @Override
            public void onFailure(Call<AckDTO<FeatureSpecDTO>> call, Throwable t) {

            }
        });
    }

    /**
     * Reloads credentials when needed and reports whether both the token and the secret are set; a
     * false result only logs, and each caller decides whether to post a failure.
     */
    private boolean isAuthenticated() {
        refreshCredentials();
        boolean authenticated = userToken != null && userSecret != null;
        if (!authenticated) {
            Log.i("ApiHelper", "can not authenticate!");
        }
        return authenticated;
    }

    private void refreshCredentials() {
        // Values are reloaded when either one is missing, and on every call while the need-change
        // flag is set, so a new number is picked up before the next request.
        if (userToken == null || userSecret == null || UserDataHelper.getInstance(appContext).needChangeUserNumber()) {
            userToken = UserDataHelper.getInstance(appContext).getUserHash();
            userSecret = UserDataHelper.getInstance(appContext).getPhone();
        }
    }

    /**
     * Shared callback for requests whose reply and failure are both ignored.
     */
    private Callback emptyCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {

        }

        @Override
        public void onFailure(Call call, Throwable t) {

        }
    };
}
