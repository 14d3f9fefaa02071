/*
 * Shows a standard Snackbar in windows of its own, added through the WindowManager, instead of
 * inside an activity layout. show adds an empty container window of toast type. Once that window
 * is attached, its token is used to add a sub-window holding a CoordinatorLayout, and once that is
 * attached the Snackbar is made inside it. Each step waits for onAttachedToWindow because the
 * token and the host view exist only after attachment. On dismissal both windows are removed and
 * the optional callback is told.
 */
package org.telegram.hojjat.ui.Widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ir.teletalk.app.R;

public class WindowSnackbar {
	protected final Context context;
	protected final WindowManager windowManager;
	protected final CharSequence text;
	protected final int duration;
	/**
	 * Protected and null by default; when set, it gets shown and dismissed events after this class
	 * has handled them.
	 */
	@Nullable protected BaseTransientBottomBar.BaseCallback callback;
	@Nullable protected SnackbarAction action;

	protected WindowSnackbar(@NonNull Context context, @NonNull CharSequence text, int duration) {
		this.context = context;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		this.text = text;
		this.duration = duration;
	}

	public static class SnackbarAction {
		public final CharSequence text;
		public final View.OnClickListener listener;

		public SnackbarAction(CharSequence text, View.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}
	}

	public void show() {
		WindowManager.LayoutParams params = createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST, null);
		// The container window supplies the token for the snackbar's sub-window once attached
		windowManager.addView(new FrameLayout(context) {
			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				showInContainer(this);
			}
		}, params);
	}

	protected void showInContainer(final FrameLayout container) {
		// The context is wrapped in an app style so the Snackbar's views take their theme
		// attributes from that style rather than from the plain context.
		CoordinatorLayout coordinatorLayout = new CoordinatorLayout(new ContextThemeWrapper(context, R.style.AdBlockStyle)) {
			@Override
			public void onAttachedToWindow() {
				super.onAttachedToWindow();
				showSnackbar(container, this);
			}
		};
		// A sub-window type with the container's token ties the coordinator's window to the
		// container window.
		windowManager.addView(coordinatorLayout, createLayoutParams(WindowManager.LayoutParams.FIRST_SUB_WINDOW, container.getWindowToken()));
	}

	protected void showSnackbar(final View view, final CoordinatorLayout coordinatorLayout) {
		Snackbar snackbar = Snackbar.make(coordinatorLayout, text, duration);
		snackbar.addCallback(new Snackbar.Callback()
		{
			@Override
			public void onDismissed(Snackbar transientBottomBar, int event)
			{
				super.onDismissed(transientBottomBar, event);
				// Removes the views only while both are still attached, because
				// WindowManager.removeView throws for a view it does not hold.
				if (coordinatorLayout.getParent() != null && view.getParent() != null)
				{
					// The sub-window is removed before the container whose token it uses.
					windowManager.removeView(coordinatorLayout);
					windowManager.removeView(view);
				}

				if (callback != null)
					callback.onDismissed(transientBottomBar, event);
			}

			@Override
			public void onShown(Snackbar transientBottomBar)
			{
				super.onShown(transientBottomBar);

				if (callback != null)
					callback.onShown(transientBottomBar);
			}
		});

		// The action is read only when the snackbar is built after attachment, so setAction has to
		// be called before show.
		if (action != null)
			snackbar.setAction(action.text, action.listener);

		snackbar.show();
	}

	/**
	 * Every window here is full width, as tall as its content and anchored bottom-centre;
	 * FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
	 */
	protected WindowManager.LayoutParams createLayoutParams(int type, @Nullable IBinder token) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = PixelFormat.TRANSLUCENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = GravityCompat.getAbsoluteGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.type = type;
		params.token = token;

		return params;
	}

	@NonNull
	public WindowSnackbar setAction(CharSequence text, View.OnClickListener listener)
	{
		// Replaces any earlier action and returns this, so calls can be chained before show.
		action = new SnackbarAction(text, listener);
		return this;
	}
}
