/*
 * Shows one pending invite as a round avatar, the inviter's full name and a circular countdown
 * badge pinned over the avatar's top-right corner. setRequest binds an invite, loads its picture
 * and starts a java.util.Timer that posts the shared CountdownTick to the UI thread once a second.
 * Each tick resyncs the local count with the invite's own remaining time, shows it and decrements
 * it. When the count drops below zero, the invite is marked expired, the cell dims, the delegate
 * is told and the timer stops. hideTimer and stopTimer end ticking early, and a later setRequest
 * restores the faded views so the cell can be reused.
 */
package org.telegram.hojjat.ui.Cells;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import ir.teletalk.app.R;

import java.util.Timer;
import java.util.TimerTask;

import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.WeakReferenceRunnable;
import org.telegram.hojjat.network.OddgramService.ServiceFactory;
import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.norsalix.CircleTransformation;
import org.telegram.ui.Components.LayoutHelper;

public class RadarPendingInviteCell extends RelativeLayout {

    ImageView avatarView;
    TextView nameView;
    TextView timerView;
    Timer timer;
    /**
     * Count shown on the next tick. Each tick displays it and then decrements it, so it reaches -1
     * on the same tick that shows 0.
     */
    int secondsLeft;
    PendingInviteCellDelegate delegate;
    /**
     * One tick instance per cell, reused by every timer this cell starts. As a static nested class
     * it carries no implicit reference to the cell; the cell reaches it only through the
     * WeakReferenceRunnable base.
     */
    private WeakReferenceRunnable<RadarPendingInviteCell> tick = new CountdownTick(this);
    FlirtDataDTO request;

    public RadarPendingInviteCell(Context context, PendingInviteCellDelegate delegate) {
        super(context);
        this.delegate = delegate;
        buildLayout();
    }

    /**
     * Adopts the invite's reported time only when it differs from the local count by more than one
     * second. Local 7 against reported 10 resyncs to 10, while local 7 against reported 6 keeps 7,
     * so one second of jitter between ticks does not make the badge jump.
     */
    private void updateSecondsLeft() {
        int secondsLeft = request.getTimeLeft();
        if (Math.abs(secondsLeft - this.secondsLeft) > 1) {
            this.secondsLeft = secondsLeft;
        }
    }

    /**
     * Fades to 60% opacity over 100 ms to mark an expired invite; resetViews brings it back to
     * full opacity.
     */
    private void dimCell() {
        animate().alpha(0.6f).setDuration(100);
    }

    private static class CountdownTick extends WeakReferenceRunnable<RadarPendingInviteCell> {
        public CountdownTick(RadarPendingInviteCell referent) {
            super(referent);
        }

        /**
         * Runs on the UI thread. Starting from 2 seconds left, the ticks show 2, then 1, then 0,
         * and that third tick leaves the count at -1 and expires the invite.
         */
        @Override
        public void onReferentReady(RadarPendingInviteCell referent) {
            referent.updateSecondsLeft();
            referent.setTimerText(referent.secondsLeft);
            referent.secondsLeft--;

            // Cancelling the timer here stops further ticks from being scheduled after expiry.
            if (referent.secondsLeft < 0) {
                referent.request.setStatus(FlirtStatus.expired);
                referent.dimCell();
                if (referent.delegate != null)
                    referent.delegate.cardTimedOut(referent.request);
                if (referent.timer != null) {
                    referent.timer.cancel();
                }
            }
        }
    }

    /**
     * Stops the countdown and shrinks the badge to nothing over 100 ms without changing the
     * request's status; the next setRequest scales the badge back up.
     */
    public void hideTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timerView.animate().scaleX(0).scaleY(0).setDuration(100);
    }

    /**
     * The avatar is 55% of the pixel cell size divided by density. For example, a 1080 px short
     * side at density 3 gives a 918 px cell and an avatar size of 168. The badge is inset from the
     * avatar's corner by avatarSize*0.295/4, which is 12 in that example.
     */
    private void buildLayout() {

        // avatar image
        int avatarSize = (int) ((computeCellSize(getContext()) * 0.55) / AndroidUtilities.density);
        int avatarMargin = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_medium);

        avatarView = new ImageView(getContext());
        avatarView.setId(R.id.avatar);
        int avatarPadding = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_large);
        RelativeLayout.LayoutParams ivParams = LayoutHelper.createRelative(avatarSize, avatarSize,
                avatarPadding, avatarPadding, avatarPadding, avatarPadding, RelativeLayout.ALIGN_PARENT_TOP);
        ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(avatarView, ivParams);

        // timerView

        timerView = new TextView(getContext());
        timerView.setGravity(Gravity.CENTER);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        // SRC_IN tints the oval light gray while keeping its shape.
        circle.setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.SRC_IN);
        timerView.setBackgroundDrawable(circle);
        timerView.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_huge));

        // keep the timer badge square so the oval background is drawn as a circle
        AndroidUtilities.runOnceWhenViewWasDrawn(timerView, new Runnable() {
            @Override
            public void run() {
                // A badge measured at 40 x 60 px becomes 60 x 60 px.
                int size = Math.max(timerView.getMeasuredWidth(), timerView.getMeasuredHeight());
                ViewGroup.LayoutParams previous = timerView.getLayoutParams();
                previous.height = size;
                previous.width = size;
                timerView.setLayoutParams(previous);
            }
        });

        int timerOffset = (int) (avatarSize * 0.295 / 4.0);

        // Aligns the badge to the avatar's top and right edges, then pushes it down and left by
        // timerOffset so it overlaps the avatar's corner.
        RelativeLayout.LayoutParams lp = LayoutHelper.createRelative(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, timerOffset, timerOffset, 0, RelativeLayout.ALIGN_TOP, avatarView.getId());
        lp.addRule(RelativeLayout.ALIGN_RIGHT, avatarView.getId());
        addView(timerView, lp);


        nameView = new TextView(getContext());
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine();
        nameView.setTextColor(getResources().getColor(R.color.darkGray));
        nameView.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        RelativeLayout.LayoutParams nLP = LayoutHelper.createRelative(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, avatarMargin, 0, avatarMargin, 0, RelativeLayout.BELOW, avatarView.getId());
        addView(nameView, nLP);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Cancels any earlier timer first so only one countdown drives this cell, then starts counting
     * from the invite's remaining time.
     */
    public void setRequest(FlirtDataDTO request) {
        if (timer != null) {
            timer.cancel();
        }

        this.request = request;
        secondsLeft = request.getTimeLeft();
        // Undoes the dimming and the shrunken badge left by a previous invite on this reused cell.
        resetViews();

        Picasso.with(getContext()).load(ServiceFactory.baseUrl(ServiceFactory.API_URL_PROPERTY, ServiceFactory.DEFAULT_API_URL) + "api/file/download?identifier=" + this.request.getFlirterUser().getPicture()).
                placeholder(R.drawable.book_user).
                error(R.drawable.book_user).
                fit().
                centerCrop().
                transform(new CircleTransformation()).into(avatarView);
        nameView.setText(this.request.getFlirterUser().getFirstname() + " " + this.request.getFlirterUser().getLastname());

        // A fresh Timer is created because a cancelled one cannot schedule again. The first run is
        // immediate and later runs follow every 1000 ms. Each run only posts the tick, because
        // views must be changed on the UI thread, not the timer's thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AndroidUtilities.runOnUIThread(tick);
            }
        }, 0, 1000);

    }

    public FlirtDataDTO getRequest() {
        return request;
    }

    /**
     * Stops counting but leaves the badge visible with its last value.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void resetViews() {
        setAlpha(1.0f);
        timerView.setScaleX(1.0f);
        timerView.setScaleY(1.0f);
    }

    /**
     * The number turns red below 10 seconds and is green otherwise.
     */
    public void setTimerText(int seconds) {
        timerView.setText(LocaleController.formatStringSimple("%d", seconds));
        if (seconds < 10) {
            timerView.setTextColor(0xFFFF0000);
        } else {
            timerView.setTextColor(0xFF50CB81);
        }
    }


    /**
     * The cell size is 85% of the screen's shorter side in pixels; a 1080 x 1920 screen gives 918.
     */
    public static int computeCellSize(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        int minDimen = Math.min(metrics.widthPixels, metrics.heightPixels);
        return (int) (0.85f * minDimen);
    }

    /**
     * Called once an invite's countdown runs out, after its request has been marked expired.
     */
    public interface PendingInviteCellDelegate {
        void cardTimedOut(FlirtDataDTO request);
    }
}
