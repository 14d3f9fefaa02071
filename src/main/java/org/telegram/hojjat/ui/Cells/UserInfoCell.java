package org.telegram.hojjat.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import ir.teletalk.app.R;

import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.network.OddgramService.ServiceFactory;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.norsalix.CircleTransformation;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Row showing a user's avatar and full name. The row and its action icon report taps separately to
 * the delegate.
 */
public class UserInfoCell extends BaseInfoCell implements View.OnClickListener {
    UserInfoCellDelegate delegate;
    UserDTO user;
    ImageView actionIcon;

    @Override
    public void onClick(View v) {
        Log.d("UserInfoCell", "onClick: ");
        if (delegate != null) {
            Log.d("UserInfoCell", "onClick: ");
            // The row and the action icon share this listener; the view's identity tells which was
            // tapped.
            if (v.equals(this)) {
                delegate.userItemClicked(user);
                Log.d("UserInfoCell", "onClick: 1");
            } else if (v.equals(actionIcon)) {
                delegate.textIconClicked(user);
                Log.d("UserInfoCell", "onClick: 2");
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setVisibility(GONE);
        footerView.setVisibility(GONE);
        // Copies the base body params so their rules carry over, then narrows the body to
        // wrap-content, centred vertically.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bodyView.getLayoutParams());
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.addRule(CENTER_VERTICAL);
        // RelativeLayout.LEFT_OF has the value 0, so in RTL the body is placed left of the avatar.
        params.addRule(LocaleController.isRTL ? 0 : RIGHT_OF, avatarView.getId());
        bodyView.setLayoutParams(params);
        bodyView.setTypeface(AndroidUtilities.getTypeface("REGULAR"));
        bodyView.setTextColor(Color.BLACK);
        actionIcon = new ImageView(getContext());
        actionIcon.setImageResource(R.drawable.message);
        actionIcon.setColorFilter(Theme.getColor("actionBarDefault"));
        actionIcon.setOnClickListener(this);
        if (LocaleController.isRTL) {
            // Mirrors the icon in RTL layouts.
            actionIcon.setScaleX(-1);
        }
        params = LayoutHelper.createRelative(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, CENTER_VERTICAL);
        params.addRule(LocaleController.isRTL ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, 10, 0);
        addView(actionIcon, params);
        setOnClickListener(this);
    }

    public UserInfoCell(Context context) {
        super(context);
    }

    /**
     * Skips rebinding when the same instance is passed again. The user must be non-null; the name
     * is first and last name joined by a space.
     */
    public void setUser(UserDTO user) {
        if (this.user != user) {
            Log.d("UserInfoCell", "setUser: " + user);
            this.user = user;
            String title = user.getFirstname() + " " + user.getLastname();
            bodyView.setText(title);
            Picasso.with(getContext())
                    .load(ServiceFactory.baseUrl(ServiceFactory.TRENDS_URL_PROPERTY, "https://api.trends.example/") + "api/file/download?identifier=" + user.getPicture())
                    .placeholder(R.drawable.book_user)
                    .error(R.drawable.book_user)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(avatarView);
        }
    }

    public void setDelegate(UserInfoCellDelegate delegate) {
        this.delegate = delegate;
    }

    public interface UserInfoCellDelegate {
        void userItemClicked(UserDTO user);

        void textIconClicked(UserDTO user);
    }
}
