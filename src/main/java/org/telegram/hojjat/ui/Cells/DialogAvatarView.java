package org.telegram.hojjat.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Dialog tile: a round 40 dp avatar, a two-line name below it, and an unread badge drawn over the
 * avatar's corner.
 */
public class DialogAvatarView extends FrameLayout
{

	private AvatarImageView avatarView;
	private AvatarDrawable avatarDrawable = new AvatarDrawable();
	private TextView nameView;

	public DialogAvatarView(Context context)
	{
		super(context);

		avatarView = new AvatarImageView(context);
		avatarView.setRoundRadius(AndroidUtilities.dp(20));
		addView(avatarView, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5, 0, 0));

		nameView = new TextView(context);
		nameView.setTextColor(Theme.getColorByKey("chat_messagePanelText"));
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		nameView.setMaxLines(2);
		nameView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		nameView.setLines(2);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		addView(nameView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 5, 48, 5, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int size = MeasureSpec.getSize(widthMeasureSpec);
		// Forces the given width exactly, whatever mode the parent supplied, and a bounded height
		// exactly; an unbounded height (a scrolling parent) fits the content.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int unreadCount;
	private int badgeWidth;
	private StaticLayout badgeLayout;
	private long dialogId;

	/**
	 * A mask of 0 means a full refresh from setDialog and never invalidates; with a nonzero mask
	 * only a badge change redraws.
	 */
	public void updateUnread(int mask)
	{
		// 0x100 and 0x800 are the update mask bits that affect the unread badge
		if (mask == 0 || (mask & 0x100) != 0 || (mask & 0x800) != 0)
		{
			TLRPC.TL_dialog dialog = MessagesController.getInstance().dialogs_dict.get(dialogId);
			// A missing dialog or a zero count removes the badge.
			if (dialog == null || dialog.unread_count == 0)
			{
				if (badgeLayout != null)
				{
					if (mask != 0)
					{
						invalidate();
					}
					unreadCount = 0;
					badgeLayout = null;
				}
			} else if (unreadCount == dialog.unread_count)
			{
				// An unchanged count keeps the current badge and skips the rebuild.
				return;
			} else
			{
				unreadCount = dialog.unread_count;
				String countString = String.format("%d", dialog.unread_count);
				// The dp(11) minimum keeps a one-digit badge round.
				badgeWidth = Math.max(AndroidUtilities.dp(11), (int) Math.ceil(Theme.unreadCountTextPaint.measureText(countString)));
				badgeLayout = new StaticLayout(countString, Theme.unreadCountTextPaint, badgeWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
				if (mask != 0)
				{
					invalidate();
				}
			}
		}
	}

	public void setDialog(long dialogId, boolean unread, CharSequence name)
	{
		this.dialogId = dialogId;
		// The low 32 bits give a user (positive) or a chat (negative). When they are zero, the
		// high 32 bits give an encrypted chat id; for example, 7L << 32 means encrypted chat 7.
		int lower_id = (int) dialogId;
		int high_id = (int) (dialogId >> 32);
		CharSequence nameStr = "";
		TLRPC.FileLocation photo = null;

		if (lower_id != 0)
		{
			if (lower_id > 0)
			{
				TLRPC.User user = MessagesController.getInstance().getUser(lower_id);
				if (name != null)
				{
					nameStr = name;
				} else if (user != null)
				{
					nameStr = ContactsController.formatName(user.first_name, user.last_name);
				}
				nameView.setText(nameStr);
				avatarDrawable.setInfo(user);
				if (user != null && user.photo != null)
				{
					photo = user.photo.photo_small;
				}
			} else
			{
				TLRPC.Chat chat = MessagesController.getInstance().getChat(-lower_id);
				if (name != null)
				{
					nameStr = name;
				} else if (chat != null)
				{
					nameStr = chat.title;
				}
				nameView.setText(nameStr);
				avatarDrawable.setInfo(chat);
				if (chat != null && chat.photo != null)
				{
					photo = chat.photo.photo_small;
				}
			}
		} else
		{
			TLRPC.EncryptedChat encryptedChat = MessagesController.getInstance().getEncryptedChat(high_id);
			if (encryptedChat == null)
			{
				// An unknown encrypted chat leaves the previous name, avatar and badge in place.
				return;
			}
			TLRPC.User user = MessagesController.getInstance().getUser(encryptedChat.user_id);
			if (name != null)
			{
				nameStr = name;
			} else if (user != null)
			{
				nameStr = ContactsController.formatName(user.first_name, user.last_name);
			}
			nameView.setText(nameStr);
			avatarDrawable.setInfo(user);
			if (user != null && user.photo != null)
			{
				photo = user.photo.photo_small;
			}
		}
		avatarView.setImage(photo, "50_50", avatarDrawable);
		// The badge is only computed for unread dialogs; otherwise it is removed.
		if (unread)
		{
			updateUnread(0);
		} else
		{
			unreadCount = 0;
			badgeLayout = null;
		}
	}

	private RectF badgeRect = new RectF();

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// The badge is drawn right after the avatar, so it covers the avatar but not the name.
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == avatarView && badgeLayout != null)
		{
			int top = AndroidUtilities.dp(5);
			int x = AndroidUtilities.dp(40);
			x -= AndroidUtilities.dp(5.5f);
			// The rect starts 5.5 dp left of x = dp(40) and is dp(11) wider than the text, leaving
			// 5.5 dp padding on each side. At density 2 with a 22 px badge width it spans x
			// 69..113 and is 46 px high.
			badgeRect.set(x, top, x + badgeWidth + AndroidUtilities.dp(11), top + AndroidUtilities.dp(23));
			// A corner radius of half the 23 dp height gives fully rounded ends. Muted dialogs use
			// the muted paint.
			canvas.drawRoundRect(badgeRect, 11.5f * AndroidUtilities.density, 11.5f * AndroidUtilities.density, MessagesController.getInstance().isDialogMuted(dialogId) ? Theme.mutedUnreadCountPaint : Theme.unreadCountPaint);
			canvas.save();
			canvas.translate(AndroidUtilities.dp(40), top + AndroidUtilities.dp(4));
			badgeLayout.draw(canvas);
			canvas.restore();
		}
		return result;
	}
}
