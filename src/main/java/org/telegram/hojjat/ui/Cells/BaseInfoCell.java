package org.telegram.hojjat.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ir.teletalk.app.R;

import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Avatar with a title, body and footer stacked beside it, mirrored for RTL.
 */
public class BaseInfoCell extends RelativeLayout {
    public ImageView avatarView;
    public TextView titleView;
    public TextView bodyView;
    public TextView footerView;

    public BaseInfoCell(Context context) {
        super(context);
        initViews();
    }

    /**
     * Runs from the constructor, so subclass overrides run before the subclass's own field
     * initializers.
     */
    protected void initViews() {
        int margin = AndroidUtilities.getDimenPx(getContext(), R.dimen.space_medium);
        int minMargin = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_small);
        setPadding(margin, margin, margin, margin);
        avatarView = new ImageView(getContext());
        avatarView.setId(R.id.avatar);

        titleView = new TextView(getContext());
        titleView.setTextColor(Color.BLACK);
        titleView.setId(R.id.title);
        titleView.setTypeface(AndroidUtilities.getTypeface("BOLD"));

        bodyView = new TextView(getContext());
        bodyView.setTextColor(getResources().getColor(R.color.darkGray));
        bodyView.setId(R.id.body);
        bodyView.setLineSpacing(0, 1.15f);

        footerView = new TextView(getContext());
        footerView.setTextColor(getResources().getColor(R.color.gray));
        footerView.setId(R.id.footer);
        boolean rtl = LocaleController.isRTL;
        RelativeLayout.LayoutParams params = LayoutHelper.createRelative(50, 50, 10);
        // The avatar is pinned to the start side, with a margin only on the side facing the text.
        params.addRule(rtl ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        params.setMargins(rtl ? margin : 0, 0, rtl ? 0 : margin, 0);
        addView(avatarView, params);

        // A rule of 0 is RelativeLayout.LEFT_OF, which keeps the text beside the avatar in RTL as
        // well.
        addView(titleView, LayoutHelper.createRelative(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, minMargin, rtl ? 0 : RelativeLayout.RIGHT_OF, avatarView.getId()));

        params = LayoutHelper.createRelative(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.BELOW, titleView.getId());
        params.addRule(rtl ? 0 : RelativeLayout.RIGHT_OF, avatarView.getId());
        addView(bodyView, params);

        params = LayoutHelper.createRelative(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.BELOW, bodyView.getId());
        params.addRule(rtl ? 0 : RelativeLayout.RIGHT_OF, avatarView.getId());
        addView(footerView, params);
    }

    /**
     * Only switches single-line mode on; false leaves the current setting as it is.
     */
    public void setSingleLineBody(boolean value) {
        if (value) {
            bodyView.setSingleLine();
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
