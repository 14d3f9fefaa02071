/*
 * Declares the app's HTTP API as a Retrofit interface, plus a factory that builds it. Each method
 * maps to one endpoint. POST methods send form-encoded fields, GET methods send query parameters,
 * and upload sends a multipart file part with query parameters. Every method returns an unexecuted
 * Retrofit Call whose response body Gson parses into an AckDTO of the declared entity type.
 * ServiceFactory.create reads the base URL from a system property or the default and posts
 * callbacks to the main looper, so enqueue callbacks run on the UI thread. TrendMessageCell reuses
 * baseUrl to resolve the trends host the same way.
 */
package org.telegram.hojjat.network;

import java.util.List;

import okhttp3.RequestBody;

import org.telegram.hojjat.DTOS.AckDTO;
import org.telegram.hojjat.DTOS.AvailableFlirtDTO;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.DTOS.BookmarkDTO;
import org.telegram.hojjat.DTOS.FeatureSpecDTO;
import org.telegram.hojjat.DTOS.FileUploadDTO;
import org.telegram.hojjat.DTOS.FlirtDTO;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.DTOS.VersionDTO;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The app's API. token is UserDataHelper.getUserHash() and secret the user's phone; the server
 * answers every call with an AckDTO whose error code is 0 on success.
 */
public interface OddgramService {

    @FormUrlEncoded
    @POST("api/channel/log")
    Call<AckDTO<Boolean>> logChannel(@Field("token") String token, @Field("secret") String secret, @Field("name") String name,
                                     @Field("telegramId") String telegramId, @Field("hits") Long hits);

    /**
     * All five fields are plain Strings, so Java cannot catch a caller that swaps user, channel
     * and adminTelegramId; the argument order must follow the parameter order here.
     */
    @FormUrlEncoded
    @POST("api/channel/admin")
    Call<AckDTO<Boolean>> logChannelAdmin(@Field("token") String token, @Field("secret") String secret, @Field("user") String user,
                                          @Field("channel") String channel, @Field("adminTelegramId") String adminTelegramId);

    /**
     * The channel is named by a single string field; the server's answer is a typed Boolean
     * entity.
     */
    @FormUrlEncoded
    @POST("api/channel/update")
    Call<AckDTO<Boolean>> updateChannel(@Field("token") String token, @Field("secret") String secret, @Field("channel") String channel);

    @FormUrlEncoded
    @POST("api/channel/block")
    Call<AckDTO<Boolean>> blockChannel(@Field("token") String token, @Field("secret") String secret, @Field("channel") String channel);

    /**
     * type is the media type name as text, and contentId and hits are boxed, so a null leaves that
     * field out of the request.
     */
    @FormUrlEncoded
    @POST("api/content/log")
    Call<AckDTO<Boolean>> contentLog(@Field("token") String token, @Field("secret") String secret, @Field("type") String type,
                                     @Field("contentId") Long contentId, @Field("channel") String channel,
                                     @Field("channelTelegramId") String channelTelegramId, @Field("hits") Long hits);

    /**
     * contents is one form field, so the caller must encode the whole batch of contents into a
     * single string before the call.
     */
    @FormUrlEncoded
    @POST("api/content/update")
    Call<AckDTO<Boolean>> updateContent(@Field("token") String token, @Field("secret") String secret, @Field("contents") String contents);

    /**
     * This takes the same single encoded contents field as updateContent but posts to the video
     * path.
     */
    @FormUrlEncoded
    @POST("api/content/video/update")
    Call<AckDTO<Boolean>> updateVideoContent(@Field("token") String token, @Field("secret") String secret, @Field("contents") String contents);

    /**
     * This takes the same single encoded contents field as updateContent but posts to the audio
     * path.
     */
    @FormUrlEncoded
    @POST("api/content/audio/update")
    Call<AckDTO<Boolean>> updateAudioContent(@Field("token") String token, @Field("secret") String secret, @Field("contents") String contents);

    /**
     * timestamp is when the caller's feed started, forceRefresh asks for contents logged after it
     * too, and offset and pageSize pick the page.
     */
    @GET("api/content/hots")
    Call<AckDTO<List<BaseContentDTO>>> listHots(@Query("secret") String secret, @Query("timestamp") Long timestamp, @Query("type") String type,
                                                @Query("forceRefresh") Boolean forceRefresh, @Query("offset") Long offset,
                                                @Query("pageSize") Long pageSize);

    /**
     * contentId and channel together name the content being reported.
     */
    @FormUrlEncoded
    @POST("api/content/report")
    Call<AckDTO<Boolean>> reportContent(@Field("token") String token, @Field("secret") String secret, @Field("contentId") Long contentId,
                                        @Field("channel") String channel);

    /**
     * contentId and channel are sent the same way as in reportContent.
     */
    @FormUrlEncoded
    @POST("api/content/remove")
    Call<AckDTO<Boolean>> removeContent(@Field("token") String token, @Field("secret") String secret, @Field("contentId") Long contentId,
                                        @Field("channel") String channel);

    /**
     * Returns a raw AckDTO, so callers get the ack without a typed entity; dailuteMessage below
     * does the same.
     */
    @FormUrlEncoded
    @POST("api/content/block")
    Call<AckDTO> blockContent(@Field("token") String token, @Field("secret") String secret, @Field("contentId") Long contentId,
                              @Field("channel") String channel);

    @FormUrlEncoded
    @POST("api/content/dailute")
    Call<AckDTO> dailuteMessage(@Field("token") String token, @Field("secret") String secret, @Field("contentId") Long contentId,
                                @Field("channel") String channel);

    /**
     * avatar tells a profile picture from a thumbnail or channel picture.
     */
    @Multipart
    @POST("api/file/upload")
    Call<AckDTO<FileUploadDTO>> upload(@Query("token") String token, @Query("secret") String secret, @Query("name") String name,
                                       @Part("file") RequestBody file, @Query("avatar") boolean avatar);

    /**
     * Registers the user when upsert is true and the server does not know it yet; the entity is
     * the user's id.
     */
    @FormUrlEncoded
    @POST("api/user/update")
    Call<AckDTO<Long>> updateUser(@Field("secret") String secret, @Field("telegramId") String telegramId, @Field("username") String username,
                                  @Field("firstname") String firstname, @Field("lastname") String lastname, @Field("picture") String picture,
                                  @Field("phone") String phone, @Field("upsert") boolean upsert);

    /**
     * Sends both userId and userHash as strings next to token, which is itself the user hash per
     * the interface comment.
     */
    @FormUrlEncoded
    @POST("api/user/number")
    Call<AckDTO> changeNumber(@Field("token") String token, @Field("secret") String secret, @Field("userId") String userId,
                              @Field("userHash") String userHash, @Field("phone") String phone);

    /**
     * lat and lng are boxed Doubles; a null coordinate is dropped from the form rather than sent
     * as zero.
     */
    @FormUrlEncoded
    @POST("api/user/locate")
    Call<AckDTO> locateUser(@Field("token") String token, @Field("secret") String secret, @Field("userId") String userId,
                            @Field("lat") Double lat, @Field("lng") Double lng);

    /**
     * userId is a Long here and in getUser, but a String in locateUser and changeNumber, so
     * callers convert between the two.
     */
    @GET("api/user/nearby")
    Call<AckDTO<List<UserDTO>>> nearbyUsers(@Query("token") String token, @Query("secret") String secret, @Query("userId") Long userId);

    @GET("api/user/get")
    Call<AckDTO<UserDTO>> getUser(@Query("token") String token, @Query("secret") String secret, @Query("userId") Long userId);

    /**
     * users is one encoded string, and the answer is a list of Booleans rather than a single
     * result.
     */
    @FormUrlEncoded
    @POST("api/user/locality")
    Call<AckDTO<List<Boolean>>> checkLocality(@Field("token") String token, @Field("secret") String secret, @Field("users") String users);

    /**
     * groups is a single string; GroupDTO, with its id-as-text and name setters, describes the
     * entries sent for this check.
     */
    @FormUrlEncoded
    @POST("api/group/locality")
    Call<AckDTO<List<Boolean>>> checkGroupLocality(@Field("token") String token, @Field("secret") String secret, @Field("groups") String groups);

    /**
     * Both the inviting userId and the invited users go as strings; the answer is a list of
     * Booleans.
     */
    @FormUrlEncoded
    @POST("api/user/invite")
    Call<AckDTO<List<Boolean>>> inviteUsers(@Field("token") String token, @Field("secret") String secret, @Field("userId") String userId,
                                            @Field("users") String users);

    /**
     * RadarPresenterImpl passes the user's id as the one argument.
     */
    @GET("api/radar/consumption")
    Call<AckDTO<AvailableFlirtDTO>> getDailyRadarConsumption(@Query("token") String token, @Query("secret") String secret,
                                                             @Query("userId") String userId);

    /**
     * from and to are sent as Long fields, and the answer carries a FlirtDTO.
     */
    @FormUrlEncoded
    @POST("api/radar/flirt")
    Call<AckDTO<FlirtDTO>> letsGap(@Field("token") String token, @Field("secret") String secret, @Field("from") Long from, @Field("to") Long to);

    /**
     * status is written as its toString() text, because the Gson converter supplies no string
     * converter and Retrofit then falls back to toString.
     */
    @FormUrlEncoded
    @POST("api/radar/flirt/update")
    Call<AckDTO<Boolean>> updateGap(@Field("token") String token, @Field("secret") String secret, @Field("flirtId") Long flirtId,
                                    @Field("status") FlirtStatus status);

    /**
     * The entity of the answer is a Long; chatId and messageId locate the message being
     * bookmarked.
     */
    @FormUrlEncoded
    @POST("api/bookmark/add")
    Call<AckDTO<Long>> addBookmark(@Field("token") String token, @Field("secret") String secret, @Field("userId") Long userId,
                                   @Field("chatId") Long chatId, @Field("messageId") Long messageId, @Field("metadata") String metadata);

    /**
     * offset and limit page through the list; both are boxed, so a null drops that parameter.
     */
    @GET("api/bookmark/list")
    Call<AckDTO<List<BookmarkDTO>>> listBookmarks(@Query("token") String token, @Query("secret") String secret, @Query("userId") Long userId,
                                                  @Query("offset") Long offset, @Query("limit") Long limit);

    /**
     * Bookmarks are disabled by id for a user, not deleted through this interface.
     */
    @FormUrlEncoded
    @POST("api/bookmark/disable")
    Call<AckDTO<Boolean>> disableBookmark(@Field("token") String token, @Field("secret") String secret, @Field("userId") Long userId,
                                          @Field("id") Long id);

    /**
     * Needs only secret and the version string, with no token; VersionDTO status runs from 0 to 2
     * as its own comment defines.
     */
    @GET("api/version/status")
    Call<AckDTO<VersionDTO>> versionStatus(@Query("secret") String secret, @Query("version") String version);

    /**
     * getMessageByKey and getSetting share the same parameters and a String entity and differ only
     * in path.
     */
    @GET("api/message")
    Call<AckDTO<String>> getMessageByKey(@Query("token") String token, @Query("secret") String secret, @Query("key") String key);

    @GET("api/setting")
    Call<AckDTO<String>> getSetting(@Query("token") String token, @Query("secret") String secret, @Query("key") String key);

    /**
     * Takes no parameters at all, so it can run before any user hash or phone is known.
     */
    @GET("api/features")
    Call<AckDTO<FeatureSpecDTO>> getAppFeaturesSpec();

    /**
     * befrestId is a boxed Integer, and the String entity is returned for push authentication.
     */
    @FormUrlEncoded
    @POST("api/push/auth")
    Call<AckDTO<String>> getBefrestAuth(@Field("token") String token, @Field("secret") String secret, @Field("userId") Long userId,
                                        @Field("befrestId") Integer befrestId);

    /**
     * Carries no token or secret, only the two referrer strings, and returns a raw AckDTO.
     */
    @FormUrlEncoded
    @POST("api/install/log")
    Call<AckDTO> logInstall(@Field("userReferrer") String userReferrer, @Field("campaignReferrer") String campaignReferrer);

    /**
     * A class nested in an interface is implicitly public and static, so callers reach it as
     * OddgramService.ServiceFactory.
     */
    class ServiceFactory {
        /**
         * The system property that overrides the server's base URL, e.g. http://localhost:8080/.
         */
        public static final String API_URL_PROPERTY = "oddgram.api.url";
        /**
         * Used when the API property is unset; it already ends with '/', so baseUrl returns it
         * unchanged.
         */
        public static final String DEFAULT_API_URL = "https://api.messenger-app.example/";
        /**
         * The system properties that override the hosts the trend cards load pictures from.
         */
        public static final String TRENDS_URL_PROPERTY = "oddgram.trends.url";
        public static final String TRENDFILES_URL_PROPERTY = "oddgram.trendfiles.url";

        /**
         * The URL in the system property, else the default, ending with '/'.
         */
        public static String baseUrl(String property, String defaultUrl) {
            // System.getProperty falls back to defaultUrl only when the property is unset; if
            // defaultUrl is null and the property is unset, the endsWith call below throws.
            String url = System.getProperty(property, defaultUrl);
            return url.endsWith("/") ? url : url + "/";
        }

        /**
         * Each call builds a new Retrofit instance and proxy; nothing is cached, so a caller that
         * wants one shared service must keep the result.
         */
        public static <T> T create(Class<T> clazz) {
            // The property is read at creation time, so changing it later affects only services
            // created afterwards.
            String url = baseUrl(API_URL_PROPERTY, DEFAULT_API_URL);
            // Callbacks run on the main thread, as Retrofit does on Android by itself.
            final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            // The Gson converter turns each response body into the AckDTO type declared on the
            // called method.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new java.util.concurrent.Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // post queues the callback on the main thread's message queue, so it
                            // runs after the current main-thread work even when enqueue was called
                            // from the main thread.
                            mainHandler.post(command);
                        }
                    })
                    .build();
            // Returns a proxy implementing clazz; Retrofit parses each method's annotations on
            // that method's first call.
            return retrofit.create(clazz);
        }
    }
}
