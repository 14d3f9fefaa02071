/*
 * Builds a bottom bar that shows the app name as a bold title above a message line and an optional
 * action label, on top of the support library's transient bottom bar. create builds the content
 * view in code, pairs it with a fade animator and sets the duration; setText and setAction then
 * fill views found by id inside that content. The action starts hidden and shows only after
 * setAction is called. All three labels use this package's TextView, so the user's font size is
 * multiplied by the text size tune factor.
 */
package org.telegram.hojjat.ui.Widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.teletalk.app.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class CustomSnackbar extends BaseTransientBottomBar<CustomSnackbar> {
	/**
	 * Private so that instances come only from create, which supplies the content view and its
	 * animator together.
	 */
	private CustomSnackbar(ViewGroup parent, View content, ContentViewAnimator callback) {
		super(parent, content, callback);
	}

	public static CustomSnackbar create(@NonNull ViewGroup parent, int duration) {
		final View content = createContentView(parent.getContext());
		final ContentViewAnimator contentViewCallback = new ContentViewAnimator(content);

		final CustomSnackbar customSnackbar = new CustomSnackbar(parent, content, contentViewCallback);
		customSnackbar.setDuration(duration);
		return customSnackbar;
	}

	private static View createContentView(Context context) {
		// Both paddings are half the design snackbar dimensions, using integer division, so an odd
		// value such as 15px becomes 7px.
		final int paddingVertical = AndroidUtilities.getDimenPx(context, R.dimen.design_snackbar_padding_vertical) / 2;
		final int paddingHorizontal = AndroidUtilities.getDimenPx(context, R.dimen.design_snackbar_padding_horizontal) / 2;
		LinearLayout root = new LinearLayout(context);
		root.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setText(LocaleController.getString("AppName", R.string.AppName));
		title.setTypeface(AndroidUtilities.getTypeface("BOLD"));
		title.setTextColor(Color.WHITE);
		title.setTextSize(MessagesController.getInstance().fontSize);
		// Title gravity follows the locale direction so the title lines up with the message below
		// it.
		title.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
		root.addView(title, LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView text = new TextView(context);
		text.setTypeface(AndroidUtilities.getTypeface("LIGHT"));
		// setText and setAction look up children by these ids, so each id must appear once in the
		// content view.
		text.setId(R.id.snackbar_text);
		text.setTextColor(Color.WHITE);
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setMaxLines(2);
		text.setTextSize(MessagesController.getInstance().fontSize);
		text.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);

		TextView action = new TextView(context);
		action.setId(R.id.snackbar_action);
		action.setVisibility(View.GONE);
		action.setTypeface(AndroidUtilities.getTypeface("BOLD"));
		action.setTextColor(Theme.getColor("actionBarDefault"));
		action.setTextSize(MessagesController.getInstance().fontSize);

		LinearLayout innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Width 0 with weight 1 gives the message all the room the action leaves, so a long
		// message is cut at two lines with an ellipsis instead of pushing the action out.
		innerLayout.addView(text, LayoutHelper.createLinear(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		// In right-to-left locales the action is put first so it still ends up on the side where
		// the text ends, with the 10 gap kept between action and text.
		if(LocaleController.isRTL)
			innerLayout.addView(action, 0, LayoutHelper.createLinear(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0f, 10f, 0f));
		else
			innerLayout.addView(action, LayoutHelper.createLinear(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10f, 0f, 0f, 0f));

		root.addView(innerLayout, LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return root;
	}

	public CustomSnackbar setText(CharSequence text)
	{
		android.widget.TextView messageView = (android.widget.TextView) getView().findViewById(R.id.snackbar_text);
		messageView.setText(text);
		return this;
	}

	/**
	 * The listener is called directly on click, so it must not be null; a second call replaces the
	 * label and the click handler.
	 */
	public CustomSnackbar setAction(CharSequence text, final View.OnClickListener listener)
	{
		final TextView actionView = (TextView) getView().findViewById(R.id.snackbar_action);
		actionView.setText(text);
		actionView.setVisibility(View.VISIBLE);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(view);
				// Dismissing after the caller's listener closes the bar on every action click,
				// whether or not the listener does so itself.
				dismiss();
			}
		});
		return this;
	}

	/**
	 * Fades the whole content view in or out, setting the start alpha first so each animation
	 * begins from a known value even if an earlier one was cut short.
	 */
	private static class ContentViewAnimator implements ContentViewCallback
	{
		private View view;

		public ContentViewAnimator(View view)
		{
			this.view = view;
		}

		@Override
		public void animateContentIn(int delay, int duration)
		{
			ViewCompat.setAlpha(view, 0f);
			ViewCompat.animate(view).alpha(1f).setDuration(duration).setStartDelay(delay);
		}

		@Override
		public void animateContentOut(int delay, int duration)
		{
			ViewCompat.setAlpha(view, 1f);
			ViewCompat.animate(view).alpha(0f).setDuration(duration).setStartDelay(delay);
		}
	}
}
