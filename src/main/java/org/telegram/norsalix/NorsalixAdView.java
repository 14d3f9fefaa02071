/*
 * Builds a row that shows one Norsalix list-item ad, laid out to match a chat-list entry:
 * background picture, round avatar, a title and message column, a badge showing 1, an info image
 * and a bottom divider. setupViews runs once from the constructor and places the views with
 * RelativeLayout rules that swap sides when LocaleController.isRTL is set. bind then fills those
 * views from a ListItemAd and loads its images through Picasso. A tap on the info image posts the
 * ad's info text to NotificationCenter so another part of the app can show a dialog.
 */
package org.telegram.norsalix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import io.norsalix.ListItemAd;

import ir.teletalk.app.R;

import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class NorsalixAdView extends RelativeLayout implements View.OnClickListener {
    TextView messageView;
    TextView titleView;
    TextView unreadBadge;
    ImageView avatarView;
    ImageView infoButton;
    ImageView backgroundImage;
    View dividerView;

    /**
     * The ad last bound; bind compares it by reference to skip rebinding, and onClick reads its
     * info text.
     */
    ListItemAd item;

    public NorsalixAdView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Must run before bind, since bind writes into the views created here.
     */
    private void setupViews() {
        boolean isRTL = LocaleController.isRTL;

        backgroundImage = new ImageView(getContext());
        backgroundImage.setAdjustViewBounds(true);

        // Added first so every later child is drawn above it.
        addView(backgroundImage, LayoutHelper.createRelative(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT));


        avatarView = new ImageView(getContext());
        avatarView.setId(R.id.avatar);
        // A 52-size avatar with 10 above and below, set off from the start edge by 9, or 13 on
        // tablets, and vertically centred.
        LayoutParams avatarLP = LayoutHelper.createRelative(52, 52, isRTL ? 0 : (AndroidUtilities.isTablet() ? 13 : 9), 10, isRTL ? (AndroidUtilities.isTablet() ? 13 : 9) : 0, 10, RelativeLayout.CENTER_VERTICAL);
        avatarLP.addRule(isRTL ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        addView(avatarView, avatarLP);


        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(getContext());
        titleView.setId(R.id.title);
        titleView.setSingleLine();
        titleView.setGravity((isRTL ? Gravity.RIGHT : Gravity.LEFT));
        titleView.setTextColor(Theme.getColor("chats_name"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(17));
        titleView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        textLayout.addView(titleView, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f, 0f, 0f, 0f));

        messageView = new TextView(getContext());
        messageView.setSingleLine();
        messageView.setTextColor(Theme.getColor("chats_message"));
        messageView.setGravity((isRTL ? Gravity.RIGHT : Gravity.LEFT));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(16));
        messageView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));

        textLayout.addView(messageView, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The column sits on the avatar's far side with a margin of 13 on each side.
        RelativeLayout.LayoutParams textLayoutLP = LayoutHelper.createRelative(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                13, 0, 13, 0, RelativeLayout.CENTER_IN_PARENT, isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, avatarView.getId());
        addView(textLayout, textLayoutLP);


        unreadBadge = new TextView(getContext());
        // The badge always reads 1, formatted through LocaleController so the digit follows the
        // locale.
        unreadBadge.setTextSize(13);
        unreadBadge.setGravity(Gravity.CENTER);
        Drawable bg = getResources().getDrawable(R.drawable.dialogs_badge);
        bg.setColorFilter(Theme.getColor("chats_unreadCounter"), PorterDuff.Mode.SRC_IN);
        unreadBadge.setBackgroundDrawable(bg);
        unreadBadge.setText(LocaleController.formatStringSimple("%d", 1));
        unreadBadge.setTextColor(Color.WHITE);

        LayoutParams unreadCountLP = LayoutHelper.createRelative(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_TOP);
        unreadCountLP.addRule(LocaleController.isRTL ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        unreadCountLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The badge sits dp(39) down from the top, dp(19) in from the end edge.
        unreadCountLP.setMargins(LocaleController.isRTL ? AndroidUtilities.dp(19) : 0, AndroidUtilities.dp(39), LocaleController.isRTL ? 0 : AndroidUtilities.dp(19), 0);
        addView(unreadBadge, unreadCountLP);


        infoButton = new ImageView(getContext());
        infoButton.setOnClickListener(this);
        infoButton.setAdjustViewBounds(true);
        // Capped at a quarter of the screen width in pixels, for example 270 px on a 1080 px
        // screen.
        infoButton.setMaxWidth((int) (0.25 * Resources.getSystem().getDisplayMetrics().widthPixels));

        LayoutParams infoButtonLP = LayoutHelper.createRelative(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                RelativeLayout.ALIGN_PARENT_TOP);
        infoButtonLP.addRule(isRTL ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        addView(infoButton, infoButtonLP);

        dividerView = new View(getContext());
        dividerView.setBackgroundColor(Theme.getColor("divider"));
        RelativeLayout.LayoutParams dividerLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // The one-pixel divider is inset on the start side by leftBaseline, so it begins under the
        // text, not under the avatar.
        dividerLP.setMargins(isRTL ? 0 : AndroidUtilities.dp(AndroidUtilities.leftBaseline), 0, isRTL ? AndroidUtilities.dp(AndroidUtilities.leftBaseline) : 0, 0);
        dividerLP.addRule(ALIGN_PARENT_BOTTOM);
        addView(dividerView, dividerLP);
    }

    public void bind(ListItemAd item, boolean hideCounter) {
        if (hideCounter)
            unreadBadge.setVisibility(View.GONE);
        // The badge is hidden before this check, so hideCounter applies even when the same ad is
        // bound again; nothing here shows it again.
        if (this.item == item)
            return;
        this.item = item;
        // A null background colour leaves the view's current background unchanged.
        if (this.item.getBackgroundColor() != null) {
            setBackgroundColor(this.item.getBackgroundColor());
        }
        titleView.setText(Emoji.replaceEmoji(this.item.getTitle(), titleView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), true));
        messageView.setText(Emoji.replaceEmoji(this.item.getText(), titleView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), true));
        // Avatar images are cropped round by CircleTransformation before display.
        Picasso.with(getContext()).load(this.item.getImageLink()).transform(new CircleTransformation()).into(avatarView);
        if (this.item.getBackgroundImage() != null)
            Picasso.with(getContext()).load(this.item.getBackgroundImage()).into(backgroundImage);
        if (this.item.getLabelUrl() != null)
            Picasso.with(getContext()).load(this.item.getLabelUrl()).into(infoButton);
        // The landing page is only fetched into Picasso's cache, not shown.
        if (this.item.getLandingUrl() != null)
            Picasso.with(getContext()).load(this.item.getLandingUrl()).fetch();

    }

    @Override
    public void onClick(View v) {
        // Taps on other views, and ads with null or empty info text, post nothing.
        if (v == infoButton && item.getInfoText() != null && !item.getInfoText().isEmpty())
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.needsShowNorsalixInfoDialog, item.getInfoText());
    }
}
