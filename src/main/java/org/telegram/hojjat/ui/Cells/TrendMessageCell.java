package org.telegram.hojjat.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import ir.teletalk.app.R;

import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.network.OddgramService.ServiceFactory;
import org.telegram.hojjat.ui.Components.TrendMediaView;
import org.telegram.hojjat.ui.Components.TrendsMessageActionPopup;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.norsalix.CircleTransformation;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Card cell for one trend message. Clicks on its parts are routed by view tag to the delegate.
 */
public class TrendMessageCell extends LinearLayout implements View.OnClickListener, TrendsMessageActionPopup.PopupDelegate {
    BaseContentDTO message;
    private int cellWidth;
    TrendMsgCellDelegate delegate;
    TrendMediaView imgShower;
    MessageInfoCell infoCell;
    ImageButton actionsButton;
    PopupWindow actionsPopup;
    MessageStatusView statusView;
    LinearLayout contentLayout;
    View imageShareView;
    View textShareView;
    View activeShareView;

    @Override
    public void onClick(View v) {
        // Every view that uses this listener must carry one of the four String tags; a null tag
        // would make the switch throw.
        String tag = (String) v.getTag();
        Log.d("TrendMsgCell", "onClick: tag=" + tag);
        // With no delegate every click is ignored, including the one that opens the actions popup.
        if (delegate != null) {
            Log.d("TrendMsgCell", "delegate is not null");
            switch (tag) {
                case "THUMB":
                    onThumbClicked();
                    break;
                case "INFO":
                    delegate.messageInfoClicked(message);
                    break;
                case "ACTIONS":
                    showActionsPopup();
                    break;
                case "SHARE":
                    delegate.shareMessage(message);
                    break;
            }
        }
    }

    /**
     * The popup is built on first use and reused afterwards, so its action list is fixed after the
     * first call.
     */
    private void showActionsPopup() {
        if (actionsPopup == null) {
            TrendsMessageActionPopup popupView = new TrendsMessageActionPopup(getContext());
            popupView.setActions(new String[]{LocaleController.getString("ReportInappropriate", R.string.ReportInappropriate)});
            popupView.setDelegate(this);
            actionsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A non-null background, even an empty ColorDrawable, lets outside touches and back
            // dismiss the popup on older platform versions.
            actionsPopup.setOutsideTouchable(true);
            actionsPopup.setFocusable(true);
            actionsPopup.setBackgroundDrawable(new ColorDrawable());
        }
        actionsPopup.showAsDropDown(actionsButton);
    }

    @Override
    public void onItemClicked(int position) {
        // Dismiss failures are ignored so the chosen action still reaches the delegate.
        if (actionsPopup != null) {
            try {
                actionsPopup.dismiss();
            } catch (Exception ignored) {
            }
        }
        if (delegate != null) {
            // Positions follow the order of the array passed to setActions above.
            switch (position) {
                case 0:
                    delegate.reportMessage(message);
                    break;
                case 1:
                    delegate.dailuteMessage(message);
                    break;
                case 2:
                    delegate.blockMessage(message);
                    break;
                case 3:
                    delegate.blockChannel(message);
                    break;
            }
        }
    }

    /**
     * Called only from onClick after the delegate null check. The type string must match a
     * MessageMediaType constant, or valueOf throws.
     */
    private void onThumbClicked() {
        MessageMediaType type = MessageMediaType.valueOf(message.getType());
        if (type == MessageMediaType.video) {
            // For video and gif, a tap toggles between states 1 and 2 and tells the delegate to
            // stop or start loading. Going back to 1 also resets the progress to 0.
            int state = imgShower.getProgress().getState();
            if (state == 1) {
                imgShower.setProgressState(2, false);
                delegate.stopLoading(message);
            } else if (state == 2) {
                imgShower.setProgressState(1, false);
                imgShower.setProgress(0, false);
                delegate.startLoading(message);
            } else if (state == 3) {
                delegate.playVideo(message);
            }
        } else if (type == MessageMediaType.image) {
            delegate.showPhoto(message);
        } else if (type == MessageMediaType.gif) {
            int state = imgShower.getProgress().getState();
            if (state == 1) {
                imgShower.setProgressState(2, false);
                delegate.stopLoading(message);
            } else if (state == 2) {
                imgShower.setProgressState(1, false);
                imgShower.setProgress(0, false);
                delegate.startLoading(message);
            } else if (state == 3) {
                if (!imgShower.isGifStarted()) {
                    imgShower.startGif();
                }
            }
        } else {
            // Any other type behaves like a tap on the info area.
            delegate.messageInfoClicked(message);
        }
    }

    /**
     * Reverts the 1/2 toggle made by onThumbClicked without notifying the delegate. Other states
     * are left as they are.
     */
    public void resetLoadState() {
        int loadState = imgShower.getProgress().getState();
        Log.d("TrendMsgCell", "notifyLoadCommandCouldNotExecute: state=" + loadState);
        switch (loadState) {
            case 1:
                imgShower.setProgressState(2, false);
                break;
            case 2:
                imgShower.setProgressState(1, false);
                imgShower.setProgress(0, false);
                break;
        }
    }

    /**
     * Starts true so that the first setShareVisible(false) from updateShareView really applies the
     * zero scale.
     */
    boolean visible = true;

    /**
     * Showing animates the scale up over 200 ms; hiding is immediate. Acts on activeShareView,
     * which updateShareView sets, so call it only after setMessage.
     */
    public void setShareVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            final int scale = visible ? 1 : 0;
            if (visible) {
                activeShareView.animate().scaleX(scale).scaleY(scale).setDuration(200).start();
            } else {
                activeShareView.animate().cancel();
                activeShareView.setScaleX(scale);
                activeShareView.setScaleY(scale);
            }
        }
    }

    public void setDelegate(TrendMsgCellDelegate delegate) {
        this.delegate = delegate;
    }

    private void initViews() {
        CardView cardView = new CardView(getContext());
        cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(false);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(VERTICAL);

        imgShower = new TrendMediaView(getContext());
        imgShower.setTag("THUMB");
        imgShower.setOnClickListener(this);

        infoCell = new MessageInfoCell(getContext());
        infoCell.setTag("INFO");
        infoCell.setOnClickListener(this);

        actionsButton = new ImageButton(getContext());
        actionsButton.setImageResource(R.drawable.ic_post_other);
        actionsButton.setId(R.id.actions);
        actionsButton.setBackgroundResource(0);
        actionsButton.setColorFilter(getResources().getColor(R.color.gray));
        actionsButton.setTag("ACTIONS");
        actionsButton.setOnClickListener(this);

        imageShareView = new CircleIconView(getContext());
        imageShareView.setTag("SHARE");
        imageShareView.setOnClickListener(this);

        textShareView = new CircleIconView(getContext());
        textShareView.setTag("SHARE");
        textShareView.setOnClickListener(this);

        LinearLayout bodyHolder = new LinearLayout(getContext());
        bodyHolder.setOrientation(HORIZONTAL);
        bodyHolder.addView(infoCell, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // In RTL the actions button goes at index 0, before the info cell.
        bodyHolder.addView(actionsButton, LocaleController.isRTL ? 0 : 1);
        statusView = new MessageStatusView(getContext());

        contentLayout.addView(imgShower, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(bodyHolder, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cardView.addView(contentLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cardView.addView(statusView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM, 10, 0, 10, 0));
        // The image share button floats over the top-right corner of the card.
        cardView.addView(imageShareView, LayoutHelper.createFrame(61, 61, Gravity.TOP | Gravity.RIGHT, 10, 10, 10, 10));

        // The text share button sits under the avatar and is aligned to its left and right edges.
        // This needs the avatar id that BaseInfoCell sets.
        RelativeLayout.LayoutParams params = LayoutHelper.createRelative(61, 61, 0, 10, 0, 0, RelativeLayout.BELOW, infoCell.avatarView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, infoCell.avatarView.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, infoCell.avatarView.getId());
        infoCell.addView(textShareView, params);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the shorter screen side so the card width does not change with rotation. At density
        // 3 on a 1080×1920 screen: 1080 − 2·30 = 1020.
        int width = Math.min(dm.widthPixels, dm.heightPixels);

        cellWidth = width - AndroidUtilities.dp(10) * 2;
        addView(cardView, new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        setLayoutParams(LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public TrendMessageCell(Context context) {
        super(context);
        initViews();
    }

    /**
     * Passing the same instance only refreshes the media view. A new instance rebinds everything
     * and hides the share button again.
     */
    public void setMessage(BaseContentDTO message) {
        if (message != this.message) {
            this.message = message;
            bindMessage();
            updateShareView();
        } else {
            imgShower.refresh();
        }
    }

    private void updateShareView() {
        MessageMediaType type = MessageMediaType.valueOf(message.getType());
        if (type == MessageMediaType.text) {
            imageShareView.setVisibility(GONE);
            textShareView.setVisibility(VISIBLE);
            activeShareView = textShareView;
        } else {
            imageShareView.setVisibility(VISIBLE);
            textShareView.setVisibility(GONE);
            activeShareView = imageShareView;
        }
        // The newly active view may still be shown, whatever the flag says of the previous one.
        visible = true;
        setShareVisible(false);
    }

    public BaseContentDTO getMessage() {
        return message;
    }

    public TrendMediaView getImgShower() {
        return imgShower;
    }

    private void bindMessage() {
        bindTexts();
        loadChannelPicture();
        bindThumbnail();
        bindStatus();
    }

    private void bindStatus() {
        // The publish date is handed over as stored; MessageStatusView multiplies it by 1000.
        statusView.setData(message.getHits(), message.getPublishDate());
    }

    /**
     * Needs message.getChannel() to be non-null.
     */
    private void loadChannelPicture() {
        Picasso.with(getContext())
                .load(ServiceFactory.baseUrl(ServiceFactory.TRENDS_URL_PROPERTY, "https://api.trends.example/") + "api/file/download?identifier=" + message.getChannel().getPicture())
                .placeholder(R.drawable.book_channel)
                .error(R.drawable.book_channel)
                .fit()
                .centerCrop()
                .transform(new CircleTransformation())
                .into(infoCell.avatarView);
    }

    private void bindTexts() {
        infoCell.bodyView.setText(message.getBody());
        // Text messages show the channel name as a bold title above the body. Other types show it
        // as a footer under a single-line body.
        if (MessageMediaType.valueOf(message.getType()) == MessageMediaType.text) {
            infoCell.titleView.setVisibility(VISIBLE);
            infoCell.titleView.setText(message.getChannel().getTitle());
            infoCell.footerView.setVisibility(GONE);
            infoCell.bodyView.setPadding(0, 0, 0, AndroidUtilities.dp(5));
        } else {
            infoCell.footerView.setVisibility(VISIBLE);
            infoCell.footerView.setText(message.getChannel().getTitle());
            infoCell.titleView.setVisibility(GONE);
            infoCell.bodyView.setPadding(0, 0, 0, 0);
        }
        infoCell.setSingleLineBody(MessageMediaType.valueOf(message.getType()) != MessageMediaType.text);
    }

    private void bindThumbnail() {
        MessageMediaType type = MessageMediaType.valueOf(message.getType());
        if (type == MessageMediaType.image || type == MessageMediaType.video || type == MessageMediaType.gif) {
            imgShower.setVisibility(VISIBLE);
            imgShower.setContentType(type);
            if (message.getThumbnail() != null) {
                int thumbWidth = message.getThumbWidth();
                int thumbHeight = message.getThumbHeight();
                // A zero width or height from the server falls back to wrap-content sizing.
                if (thumbWidth == 0 || thumbHeight == 0) {
                    imgShower.setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }else{
                    // scale the thumbnail to the cell width, keeping its aspect ratio
                    float scaleRatio = (float) cellWidth / thumbWidth;
                    thumbWidth = cellWidth;
                    // For example, cellWidth 1020 and a 340×200 thumbnail give ratio 3.0 and
                    // height 600.
                    thumbHeight = (int) (scaleRatio * thumbHeight);
                    imgShower.setImageSize(thumbWidth, thumbHeight);
                }
            }
            String fileName = message.getFileName();
            // An empty file name is passed as null.
            if (fileName != null && fileName.length() > 0)
                imgShower.setMedia(message.getThumbnail(), fileName);
            else
                imgShower.setMedia(message.getThumbnail(), null);
        } else {
            imgShower.setVisibility(GONE);
        }
    }

    /**
     * Receives every user action on the cell. All calls carry the message currently bound.
     */
    public interface TrendMsgCellDelegate {
        void messageInfoClicked(BaseContentDTO message);

        void startLoading(BaseContentDTO message);

        void stopLoading(BaseContentDTO message);

        void playVideo(BaseContentDTO message);

        void showPhoto(BaseContentDTO message);

        void reportMessage(BaseContentDTO message);

        void dailuteMessage(BaseContentDTO message);

        void blockMessage(BaseContentDTO message);

        void blockChannel(BaseContentDTO message);

        void shareMessage(BaseContentDTO message);
    }

    // round share button: a filled circle with the share icon centered on it
    private class CircleIconView extends View {

        int circleSize;
        int iconSize;

        public CircleIconView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is fixed at 32 dp and the icon at 16 dp, whatever the view size, and both
            // are centred in the view.
            circleSize = AndroidUtilities.dp(32);
            iconSize = AndroidUtilities.dp(16);
            canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, circleSize / 2f, Theme.shareCirclePaint);
            // For a 122 px wide view and a 32 px icon, the icon starts at x = 45.
            int iconStartX = (getMeasuredWidth() - iconSize) / 2;
            int iconStartY = (getMeasuredHeight() - iconSize) / 2;
            Theme.shareIconDrawable.setBounds(iconStartX, iconStartY, iconStartX + iconSize, iconStartY + iconSize);
            Theme.shareIconDrawable.draw(canvas);
        }
    }
}
