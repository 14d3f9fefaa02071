/*
 * Builds a Toast whose view is a centred TextView with the app's toast colours and background
 * drawable, instead of the platform's default toast view.
 */
package org.telegram.hojjat.ui.Widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import ir.teletalk.app.R;

public class ToastHelper
{
	public static Toast makeToast(Context context, CharSequence text, int duration)
	{
		Toast toast = new Toast(context);
		TextView toastView = new TextView(context);
		// 15sp is set without the tune factor, so toasts keep the same size when the app's text
		// scale changes.
		toastView.setTextSizeUnchanged(15);
		toastView.setLayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		toastView.setText(text);
		toastView.setTextColor(context.getResources().getColor(R.color.toastTextColor));

		// A shadow in the background colour with no offset draws a halo around the glyphs, keeping
		// them readable over any content.
		toastView.setShadowLayer(2.75f, 0, 0, context.getResources().getColor(R.color.toastBackColor));
		toastView.setBackgroundResource(R.drawable.toast_background);
		toastView.setGravity(Gravity.CENTER);
		toast.setView(toastView);
		// The value goes straight to Toast.setDuration, so it should be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(duration);

		return toast;
	}
}
