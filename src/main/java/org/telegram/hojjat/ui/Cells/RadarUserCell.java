/*
 * Shows one nearby user as a centred card whose width comes from the screen's shorter side. The
 * card stacks two layers. Underneath are a small round avatar, the name and a status area with a
 * timer, a sad icon and a start-chat button; on top is a large photo with the name as a caption.
 * setUser resets the cell for reuse and loads the photo, then the round avatar once the photo has
 * loaded. Entering any request state first runs the gap transition, once per user: the top photo
 * shrinks onto the round avatar and the caption fades. Each state method then sets the status
 * text, its colour and which of the timer, icon and button are shown.
 */
package org.telegram.hojjat.ui.Cells;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ir.teletalk.app.R;

import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.network.OddgramService.ServiceFactory;
import org.telegram.hojjat.ui.Components.RadiusAnimatedCard;
import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.norsalix.CircleTransformation;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class RadarUserCell extends FrameLayout {
    private ImageView avatarImage;
    private ImageView sadIcon;
    /**
     * Large photo layer; its scale, translation and corner radius drive the gap transition.
     */
    private RadiusAnimatedCard avatarView;
    private TextView nameView;
    private TextView statusView;
    private TextView timerView;
    private Button startChatButton;
    private TextView captionView;
    private CardView cardView;
    private UserDTO user;
    /**
     * True once the photo-to-avatar transition has started for the current user; resetViews clears
     * it so the transition can run again for the next user.
     */
    private boolean inGapState;

    RadarUserCellDelegate delegate;

    public interface RadarUserCellDelegate {
        void startChat(String userId);
    }

    public RadarUserCell(Context context, RadarUserCellDelegate delegate) {
        super(context);
        this.delegate = delegate;
        buildLayout();
    }

    /**
     * Builds the lower layer in rl and the photo layer in captionContainer. Both fill the card,
     * and captionContainer is added last, so it covers rl until the gap transition hides it.
     */
    private void buildLayout() {
        int padding = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_medium);
        int largePadding = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_large);
        // The pixel value is used because captionView.setPadding takes pixels directly.
        int midPadding = AndroidUtilities.getDimenPx(getContext(), R.dimen.space_medium);

        cardView = new CardView(getContext());
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(false);
        cardView.setRadius(AndroidUtilities.dp(5));

        RelativeLayout rl = new RelativeLayout(getContext());

        avatarImage = new ImageView(getContext());
        avatarImage.setId(R.id.avatar);
        avatarImage.setImageResource(R.drawable.user);
        int avatarPadding = 0;
        // Starts at 120 each way; adjustAvatarSize may shrink it after the first draw.
        RelativeLayout.LayoutParams ivParams = LayoutHelper.createRelative(120, 120, avatarPadding, largePadding, avatarPadding, 0, RelativeLayout.ALIGN_PARENT_TOP);
        ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(avatarImage, ivParams);

        nameView = new TextView(getContext());
        nameView.setId(R.id.title);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine();
        nameView.setTextColor(getResources().getColor(R.color.darkGray));
        nameView.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

        RelativeLayout.LayoutParams nLP = LayoutHelper.createRelative(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, largePadding, padding, largePadding, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, avatarImage.getId());

        rl.addView(nameView, nLP);

        LinearLayout statusContainer = new LinearLayout(getContext());
        statusContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        statusContainer.setOrientation(LinearLayout.VERTICAL);
        // With a weight sum of 2 and only statusView weighted 1, the status text gets half of the
        // height left after the icon, timer and button are measured.
        statusContainer.setWeightSum(2);

        statusView = new TextView(getContext());
        statusView.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        statusView.setGravity(Gravity.CENTER);
        statusContainer.addView(statusView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f, 0, 0, 0, largePadding));


        sadIcon = new ImageView(getContext());
        sadIcon.setImageResource(R.drawable.sad);
        statusContainer.addView(sadIcon, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        timerView = new TextView(getContext());
        timerView.setTextSizeUnchanged(30);
        statusContainer.addView(timerView, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        startChatButton = new Button(getContext());
        startChatButton.setText(LocaleController.getString("RadarStartMessaging", R.string.RadarStartMessaging));
        startChatButton.setTypeface(AndroidUtilities.getTypeface("LIGHT"));
        startChatButton.setTextColor(0xffffffff);
        startChatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
        startChatButton.setHighlightColor(Theme.getColor("actionBarDefault"));
        startChatButton.setSingleLine();
        startChatButton.setBackgroundResource(R.drawable.teletalk_btn2_states);

        // Passes the user's username to the delegate. The button is made visible only by
        // showAccepted, after setUser has bound a user.
        startChatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.startChat(user.getUsername());
            }
        });

        // From Lollipop on, the button rises from AndroidUtilities.dp(2) to dp(4) of translationZ
        // while pressed and settles back, taking 200 ms each way. The pressed entry is added first
        // because the animator uses the first entry whose state set matches, and the empty set
        // matches every state.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[]{android.R.attr.state_pressed},
                    ObjectAnimator.ofFloat(startChatButton, "translationZ", new float[]{AndroidUtilities.dp(2), AndroidUtilities.dp(4)}).setDuration(200));
            stateListAnimator.addState(new int[0],
                    ObjectAnimator.ofFloat(startChatButton, "translationZ", new float[]{AndroidUtilities.dp(4), AndroidUtilities.dp(2)}).setDuration(200));
            startChatButton.setStateListAnimator(stateListAnimator);
        }

        // Hidden until showAccepted. Its width is half the card size divided by density; an 864 px
        // card at density 3 gives 144.
        startChatButton.setVisibility(GONE);
        int buttonWidth = (int) ((computeCellSize(getContext()) / AndroidUtilities.density) / 2);
        statusContainer.addView(startChatButton, LayoutHelper.createLinear(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams stLP = LayoutHelper.createRelative(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, largePadding, 0, largePadding, 0, RelativeLayout.BELOW, nameView.getId());

        rl.addView(statusContainer, stLP);

        LinearLayout captionContainer = new LinearLayout(getContext());
        captionContainer.setOrientation(LinearLayout.VERTICAL);
        avatarView = new RadiusAnimatedCard(getContext());
        // Zero height with weight 1 lets the photo fill the whole card above the caption.
        captionContainer.addView(avatarView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        captionView = new TextView(getContext());
        captionView.setPadding(midPadding, midPadding, midPadding, midPadding);
        captionView.setTextColor(getResources().getColor(R.color.darkGray));

        captionView.setBackgroundColor(0xFFFFFFFF);
        captionView.setSingleLine();
        captionView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        captionView.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        captionContainer.addView(captionView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cardView.addView(rl, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cardView.addView(captionContainer, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int cardWidth = computeCellSize(getContext());
        FrameLayout.LayoutParams params = new LayoutParams(cardWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(cardView, params);

        // Measured heights exist only after layout, so the avatar is fitted once the card has
        // first been drawn.
        AndroidUtilities.runOnceWhenViewWasDrawn(cardView, new Runnable() {
            @Override
            public void run() {
                adjustAvatarSize();
            }
        });


    }

    // shrink the avatar in steps of 10px until the card is at least 2.5 times as tall
    private void adjustAvatarSize() {

        // A 500 px card with a 240 px avatar steps through 230, 220 and 210 and stops at 200,
        // where 500/200 is exactly 2.5. An avatar that is already small enough keeps its size.
        int cardHeight = cardView.getHeight();
        int avatarSize = avatarImage.getHeight();
        while ((cardHeight / (float) avatarSize) < 2.5) {
            avatarSize -= 10;
        }
        // Width is set equal to the new height so the round avatar stays square.
        ViewGroup.LayoutParams lp = avatarImage.getLayoutParams();
        lp.height = avatarSize;
        lp.width = avatarSize;
        avatarImage.setLayoutParams(lp);
        avatarImage.invalidate();
        avatarImage.requestLayout();
    }

    /**
     * Call this before any state method for a new user, because it clears the previous user's
     * transition, status widgets and pending avatar load.
     */
    public void setUser(UserDTO user) {
        this.user = user;
        resetViews();

        captionView.setText(this.user.getFirstname() + " " + this.user.getLastname());
        nameView.setText(this.user.getFirstname() + " " + this.user.getLastname());

        Drawable placeholder = getResources().getDrawable(R.drawable.user);
        placeholder.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        // The plain photo goes into the large card first, and only if that load succeeds is the
        // circular copy requested for avatarImage. After a failed load, avatarImage keeps the grey
        // placeholder.
        Picasso.with(getContext())
                .load(ServiceFactory.baseUrl(ServiceFactory.API_URL_PROPERTY, ServiceFactory.DEFAULT_API_URL) + "api/file/download?identifier=" + user.getPicture())
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .centerCrop()
                .into(avatarView.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadCircleAvatar();
                    }

                    @Override
                    public void onError() {
                    }
                });

    }

    /**
     * Same address as the photo, cut to a circle by CircleTransformation for the small avatar.
     */
    private void loadCircleAvatar() {
        Drawable placeholder = getResources().getDrawable(R.drawable.user);
        placeholder.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        Picasso.with(getContext())
                .load(ServiceFactory.baseUrl(ServiceFactory.API_URL_PROPERTY, ServiceFactory.DEFAULT_API_URL) + "api/file/download?identifier=" + user.getPicture())
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .centerCrop()
                .transform(new CircleTransformation())
                .into(avatarImage);
    }

    private void resetViews() {
        // A reveal still running for the previous user stops here, its end listeners unrun.
        avatarView.animate().setListener(null).cancel();
        // Stops any radius animation and undoes the scale, offset and rounding left by a
        // transition, so the photo fills the card again.
        avatarView.cancelRadiusAnimation();
        avatarView.setVisibility(VISIBLE);
        avatarView.setRadius(0);
        avatarView.setTranslationX(0);
        avatarView.setTranslationY(0);
        avatarView.setScaleX(1);
        avatarView.setScaleY(1);

        // Keeps a circular load for the previous user from landing on this cell after a new user
        // is bound.
        Picasso.with(getContext()).cancelRequest(avatarImage);
        Drawable placeholder = getResources().getDrawable(R.drawable.user);
        placeholder.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);

        avatarImage.setImageDrawable(placeholder);
        // INVISIBLE rather than GONE keeps the avatar's place in the layout, which
        // animateAvatarReveal reads to find where the photo should land.
        avatarImage.setVisibility(INVISIBLE);
        captionView.animate().cancel();
        captionView.setAlpha(1.0f);
        startChatButton.setVisibility(GONE);
        sadIcon.setVisibility(GONE);
        timerView.setVisibility(VISIBLE);

        inGapState = false;
    }

    public UserDTO getUser() {
        return user;
    }

    /**
     * Runs the transition and the caption fade only once per user. Later calls do nothing whether
     * or not they ask for animation, so an animated transition already under way is left to
     * finish.
     */
    public void setViewToGapState(boolean animated) {
        if (!inGapState) {
            animateAvatarReveal(animated);
            fadeCaption(animated);
            inGapState = true;
        }
    }

    private void fadeCaption(boolean animated) {
        // When animated is false the duration is 0, so the caption disappears at once.
        captionView.animate().alpha(0.0f).setDuration(animated ? 600 : 0);
    }

    /**
     * Runs in two phases. First, the photo card is squeezed in 120 ms into a square 95% of its
     * shorter side: a 600 x 800 card gives 570, from scales 0.95 and 0.7125. Second, over 600 ms,
     * it shrinks to the avatar's size, moves its centre onto the avatar's centre and rounds its
     * corners; then the real avatar is shown and the card is hidden.
     */
    public void animateAvatarReveal(boolean animated) {
        if (animated) {
            // Captured as finals so both phases and their listeners work from the same starting
            // sizes.
            final int cardWidth = avatarView.getWidth();
            final int cardHeight = avatarView.getHeight();
            final int imageWidth = avatarImage.getWidth();
            final int imageHeight = avatarImage.getHeight();
            final float targetSize = Math.min(cardWidth, cardHeight) * 0.95f;

            avatarView.animate()
                    .scaleX(targetSize / cardWidth)
                    .scaleY(targetSize / cardHeight)
                    .setDuration(120)
                    .setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Scales are relative to the unscaled card: a 200 px avatar on a 600 x
                            // 800 card gives 0.333 and 0.25, a 200 x 200 result.
                            float scaleX = (float) imageWidth / cardWidth;
                            float scaleY = (float) imageHeight / cardHeight;

                            // Both layers fill the card from the same origin, so the avatar's and
                            // the card's left and top values compare directly. Views scale about
                            // their centre by default, so shifting the card by the difference
                            // between the two centres lands it on the avatar.
                            int tX = avatarImage.getLeft() + imageWidth / 2 - (avatarView.getLeft() + cardWidth / 2);
                            int tY = avatarImage.getTop() + imageHeight / 2 - (avatarView.getTop() + cardHeight / 2);
                            // Half the card's longer unscaled side, 400 for a 600 x 800 card,
                            // which is enough to round the card fully once it is a square.
                            int targetRadius = (Math.max(avatarView.getWidth(), avatarView.getHeight()) / 2);

                            avatarView.animate().scaleX(scaleX).scaleY(scaleY).translationX(tX).translationY(tY)
                                    .setInterpolator(new AccelerateInterpolator()).setDuration(600).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Hands over to the real round avatar, which by now sits
                                    // exactly where the shrunken photo is.
                                    avatarImage.setVisibility(VISIBLE);
                                    avatarView.setVisibility(GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            // Runs alongside the 600 ms move so the rounding finishes at the same
                            // time.
                            avatarView.animateRadius(targetRadius, 600, null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });


        } else {
            // Without animation the two layers swap at once.
            avatarImage.setVisibility(VISIBLE);
            avatarView.setVisibility(GONE);

        }
    }

    /**
     * This is the only state method that can animate the transition. The others pass false, which
     * jumps straight to the gap layout if it has not happened yet.
     */
    public void setStateToSendingRequest(boolean animate) {
        setViewToGapState(animate);
        timerView.setVisibility(GONE);
        sadIcon.setVisibility(GONE);
        startChatButton.setVisibility(GONE);
        statusView.setTextColor(Theme.getColor("actionBarDefault"));
        statusView.setText(LocaleController.getString("RadarSendingRequest", R.string.RadarSendingRequest));
    }

    /**
     * Shows secondsLeft once, since this cell keeps no timer of its own. Like the other state
     * methods, it sets the visibility of every status widget so the result does not depend on the
     * previous state.
     */
    public void setStateToWaitingForResponse(int secondsLeft) {
        setViewToGapState(false);
        setTimerText(secondsLeft);
        timerView.setVisibility(VISIBLE);
        sadIcon.setVisibility(GONE);
        startChatButton.setVisibility(GONE);
        statusView.setTextColor(Theme.getColor("actionBarDefault"));
        statusView.setText(LocaleController.getString("RadarRequestSent", R.string.RadarRequestSent));
    }

    public void showRequestFailed() {
        setViewToGapState(false);
        timerView.setVisibility(GONE);
        sadIcon.setVisibility(GONE);
        startChatButton.setVisibility(GONE);
        statusView.setTextColor(0xFFFF0000);
        statusView.setText(LocaleController.getString("RadarSendingRequestFailed", R.string.RadarSendingRequestFailed));

    }

    /**
     * Red below 10 seconds, such as 9; otherwise the action bar colour.
     */
    public void setTimerText(int seconds) {
        timerView.setText(LocaleController.formatStringSimple("%d", seconds));
        if (seconds < 10) {
            timerView.setTextColor(0xFFFF0000);
        } else {
            timerView.setTextColor(Theme.getColor("actionBarDefault"));
        }
    }

    /**
     * Rejected and no-response share the sad icon and red text and differ only in their message.
     */
    public void showRejected() {
        setViewToGapState(false);
        statusView.setTextColor(0xFFFF0000);
        statusView.setText(LocaleController.getString("RadarRequestRejected", R.string.RadarRequestRejected));
        timerView.setVisibility(GONE);
        sadIcon.setVisibility(VISIBLE);
        startChatButton.setVisibility(GONE);
    }

    public void showNoResponse() {
        setViewToGapState(false);
        statusView.setTextColor(0xFFFF0000);
        statusView.setText(LocaleController.getString("RadarNoResponse", R.string.RadarNoResponse));
        timerView.setVisibility(GONE);
        sadIcon.setVisibility(VISIBLE);
        startChatButton.setVisibility(GONE);
    }

    /**
     * The only state that shows the start-chat button.
     */
    public void showAccepted() {
        setViewToGapState(false);
        timerView.setVisibility(GONE);
        sadIcon.setVisibility(GONE);
        startChatButton.setVisibility(VISIBLE);
        statusView.setTextColor(getContext().getResources().getColor(R.color.appSecondActiveColorDark));
        statusView.setText(LocaleController.getString("RadarRequestAccepted", R.string.RadarRequestAccepted));
    }

    /**
     * The card width is 80% of the screen's shorter side in pixels; a 1080 x 1920 screen gives
     * 864.
     */
    public static int computeCellSize(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        int minDimen = Math.min(metrics.widthPixels, metrics.heightPixels);
        return (int) (0.8f * minDimen);
    }
}
