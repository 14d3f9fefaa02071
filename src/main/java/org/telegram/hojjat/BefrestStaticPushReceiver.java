/*
 * Receives batches of Befrest pushes and routes each message by its type to a handler. Flirt
 * requests and updates become NotificationCenter events, message and upgrade pushes become system
 * notifications, and a control push can start a feature sync. Each message is parsed twice with
 * Gson: first untyped to read its type, then with a TypeToken for the matching payload class. A
 * message that throws while being parsed or handled is dropped, and the rest of the batch still
 * runs. On an authorization problem, a new auth token is requested for the stored user.
 */
package org.telegram.hojjat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.teletalk.app.R;

import java.lang.reflect.Type;

import org.telegram.hojjat.DTOS.AckDTO;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.DTOS.push.ControlMessageDTO;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.DTOS.push.MessageDataDTO;
import org.telegram.hojjat.DTOS.push.PushMessageDTO;
import org.telegram.hojjat.DTOS.push.PushMessageType;
import org.telegram.hojjat.DTOS.push.UpgradeDataDTO;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.hojjat.ui.AdBlockerActivity;
import org.telegram.hojjat.ui.Modules.Radar.RadarPresenterImpl;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;

import rest.bef.Befrest;
import rest.bef.BefrestFactory;
import rest.bef.BefrestMessage;
import rest.bef.BefrestPushReceiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BefrestStaticPushReceiver extends BefrestPushReceiver {
    @Override
    public void onPushReceived(Context context, BefrestMessage[] messages) {
        for (BefrestMessage befrestMessage : messages) {
            dispatch(context, befrestMessage);
        }

    }

    /**
     * Message types with no branch here are ignored without any log.
     */
    private void dispatch(Context context, BefrestMessage befrestMessage) {
        try {
            PushMessageDTO pushMessageDTO = new Gson().fromJson(befrestMessage.getData(), PushMessageDTO.class);
            PushMessageType messageType = pushMessageDTO.getT();
            if (messageType == PushMessageType.lets_flirt) {
                // The TypeToken carries the generic payload type, which the raw
                // PushMessageDTO.class parse above cannot, so getD() returns a FlirtDataDTO.
                Type type = new TypeToken<PushMessageDTO<FlirtDataDTO>>() {
                }.getType();
                PushMessageDTO<FlirtDataDTO> flirt = new Gson().fromJson(befrestMessage.getData(), type);
                handleFlirt(context, flirt.getD());
            } else if (messageType == PushMessageType.flirt_updated) {
                Type type = new TypeToken<PushMessageDTO<FlirtDataDTO>>() {
                }.getType();
                PushMessageDTO<FlirtDataDTO> flirtUpdated = new Gson().fromJson(befrestMessage.getData(), type);
                handleFlirtUpdated(flirtUpdated.getD());

            } else if (messageType == PushMessageType.message) {
                Type type = new TypeToken<PushMessageDTO<MessageDataDTO>>() {
                }.getType();
                PushMessageDTO<MessageDataDTO> message = new Gson().fromJson(befrestMessage.getData(), type);
                showMessage(context, message.getD());
            } else if (messageType == PushMessageType.upgrade) {
                Type type = new TypeToken<PushMessageDTO<UpgradeDataDTO>>() {
                }.getType();
                PushMessageDTO<UpgradeDataDTO> upgrade = new Gson().fromJson(befrestMessage.getData(), type);
                handleUpgrade(context, upgrade.getD());
            } else if (messageType == PushMessageType.control) {
                Type type = new TypeToken<PushMessageDTO<ControlMessageDTO>>() {
                }.getType();
                PushMessageDTO<ControlMessageDTO> control = new Gson().fromJson(befrestMessage.getData(), type);
                handleControl(context, control.getD());
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Skipped while RadarPresenterImpl reports that requests are blocked. Otherwise the request is
     * stamped as received now and incoming, and the flirter's profile is fetched.
     * gapRequestReceived is posted only for a successful response with errorCode 0 and an entity;
     * failures are dropped.
     */
    private void handleFlirt(final Context context, final FlirtDataDTO data) {
        if (!RadarPresenterImpl.isBlockingRequests(context)) {
            data.time = System.currentTimeMillis();
            data.isOut = false;
            ApiHelper.getInstance(context).getUser(data.getFlirterId(), new Callback<AckDTO<UserDTO>>() {
                @Override
                public void onResponse(Call<AckDTO<UserDTO>> call, Response<AckDTO<UserDTO>> response) {
                    if (response.isSuccessful() && response.body().getErrorCode() == 0 && response.body().getEntity() != null) {
                        data.setFlirterUser(response.body().getEntity());
                        // Example: ttl 60 gives a threshold of 20, so when getTimeLeft() is below
                        // 20, time moves forward by 20 * 1000.
                        if (data.getTimeLeft() < data.getTtl() / 3) {
                            // extend the remaining time by a third of the ttl
                            data.time += data.getTtl() / 3 * 1000;// converted to milliseconds
                        }
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapRequestReceived, data);
                    }
                }

                @Override
                public void onFailure(Call<AckDTO<UserDTO>> call, Throwable t) {
                }
            });
        }
    }


    private void handleFlirtUpdated(FlirtDataDTO flirtDataDTO) {
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.gapRequestUpdated, flirtDataDTO);
    }

    private void showMessage(Context context, MessageDataDTO message) {
        // Dropped unless the running build lies in the inclusive range minv..maxv; with minv 10
        // and maxv 20 it shows on builds 10 through 20.
        if (BuildVars.BUILD_VERSION < message.getMinv() || BuildVars.BUILD_VERSION > message.getMaxv())
            return;
        // A renderOnce message is shown at most once per order value, tracked as boolean keys in
        // the RENDERED_PUSHES preferences.
        if (message.renderOnce() && message.getOrder() != null) {
            if (context.getSharedPreferences("RENDERED_PUSHES", Context.MODE_PRIVATE).getBoolean(message.getOrder() + "", false)) {
                // already rendered
                return;
            }
        }

        // Any message with an order is marked, even when renderOnce is false, so a later
        // renderOnce push with the same order is suppressed.
        if (message.getOrder() != null) {
            context.getSharedPreferences("RENDERED_PUSHES", Context.MODE_PRIVATE).edit().putBoolean(message.getOrder() + "", true).apply();
        }

        String title = message.getTitle();
        String text = message.getText();
        String link = message.getLink();
        showNotification(context, title, text, link);
    }

    private void handleUpgrade(Context context, UpgradeDataDTO data) {
        // Shown when the running build is at or below the advertised version, so an equal version
        // still prompts.
        if (BuildVars.BUILD_VERSION <= data.getVersion())
            showUpgradeNotification(context, data.getLink());
    }

    /**
     * Only syncAppFeatures is acted on; other commands are ignored.
     */
    private void handleControl(Context context, ControlMessageDTO data) {
        if ("syncAppFeatures".equals(data.getCommand())) {
            ApiHelper.getInstance(context).fetchAppFeatures();
        }
    }

    /**
     * All these notifications share id 875, so a new one replaces the one before. Without a link,
     * no content intent is set.
     */
    private void showNotification(Context context, String title, String body, String link) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(bm)
                        .setTicker(LocaleController.getString("MessageFromTeletalk", R.string.MessageFromTeletalk))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setVibrate(new long[]{800, 500, 800})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setAutoCancel(true);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (link != null) {
            intent.setData(Uri.parse(link));
            // setPackage limits the VIEW intent to this app, and the DO_NOT_BLOCK extra carries a
            // token from AdBlockerActivity.createBypassToken().
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("DO_NOT_BLOCK", AdBlockerActivity.createBypassToken());
            // Fixed request code 433: with FLAG_UPDATE_CURRENT, an equal pending intent that
            // already exists gets the new extras.
            PendingIntent pi = PendingIntent.getActivity(context, 433, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(875, mBuilder.build());
    }

    private void showUpgradeNotification(Context context, @Nullable String link) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(bm)
                        .setTicker(LocaleController.getString("UpgradeTeleTalk", R.string.UpgradeTeleTalk))
                        .setContentTitle(LocaleController.getString("Upgrade", R.string.Upgrade))
                        .setContentText(LocaleController.getString("NewerVersionIsAvailable", R.string.NewerVersionIsAvailable))
                        .setVibrate(new long[]{800, 500, 800})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setAutoCancel(true);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null link falls back to the market details page for this package.
        intent.setData(Uri.parse(link == null ? "market://details?id=" + context.getPackageName() : link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 432 and notification id 874 differ from those of message notifications, so
        // an upgrade prompt does not replace one.
        PendingIntent pi = PendingIntent.getActivity(context, 432, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(874, mBuilder.build());
    }

    @Override
    public void onAuthorizeProblem(Context context) {
        Befrest befrest = BefrestFactory.getInstance(context);
        int version = befrest.getSdkVersion();
        Long userId = UserDataHelper.getInstance(context).getUserId();
        if (userId != null)
            ApiHelper.getInstance(context).fetchBefrestAuth(userId, version);
    }
}
