/*
 * Bottom sheet that previews a sticker document and asks whether to send it. The constructor
 * builds the whole layout: an ImageView that an ImageReceiver fills as the sticker loads, above a
 * row holding Cancel and Send. Send passes the document to the delegate's send and then closes the
 * sheet, while Cancel only closes it.
 */
package org.telegram.hojjat.ui;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.teletalk.app.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class StickerConfirmDialog extends BottomSheet implements View.OnClickListener {

    TLRPC.Document document;

    LinearLayout contentLayout;

    ImageView imageView;
    ImageReceiver imageReceiver;

    Button cancelButton;
    Button sendButton;

    StickerConfirmDialogDelegate delegate;

    /**
     * document and document.thumb must not be null, because thumb.location is read while the image
     * loads.
     */
    public StickerConfirmDialog(Context context, TLRPC.Document document, StickerConfirmDialogDelegate delegate) {
        super(context, true);
        this.delegate = delegate;
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(0xffffffff);

        imageView = new ImageView(context);
        // A height of 0 with weight 1 lets the image take all the vertical space left above the
        // buttons.
        contentLayout.addView(imageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f, 20, 20, 20, 20));

        imageReceiver = new ImageReceiver();
        // Each time the receiver sets an image, thumbnail or full, its current bitmap is copied
        // into the ImageView and layout is requested again, since the new bitmap may differ in
        // size.
        imageReceiver.setDelegate(new ImageReceiver.ImageReceiverDelegate() {
            @Override
            public void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb) {
                imageView.setImageBitmap(StickerConfirmDialog.this.imageReceiver.getBitmap());
                imageView.invalidate();
                imageView.requestLayout();
            }
        });
        this.document = document;
        // Loads the document as webp and uses the thumbnail location as the placeholder until the
        // full image arrives.
        imageReceiver.setImage(document, null, document.thumb.location, null, "webp", true);
        imageReceiver.setParentView(imageView);


        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 2, with each button weighted 1, splits the row evenly between the two
        // buttons.
        buttons.setWeightSum(2.0f);

        cancelButton = new Button(context);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(AndroidUtilities.getTypeface("REGULAR"));
        cancelButton.setTextColor(0xffffffff);
        cancelButton.setHighlightColor(Theme.getDefaultColor("actionBarDefault"));
        cancelButton.setBackgroundResource(R.drawable.teletalk_btn3_states);
        cancelButton.setText(LocaleController.getString("Cancel", R.string.Cancel));
        cancelButton.setSingleLine();
        // StateListAnimator exists only from API 21. Pressing raises translationZ from 2 to 4 dp
        // over 200 ms, and any other state lowers it back from 4 to 2 dp.
        if (Build.VERSION.SDK_INT >= 21) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(cancelButton, "translationZ", AndroidUtilities.dp(2), AndroidUtilities.dp(4)).setDuration(200));
            animator.addState(new int[]{}, ObjectAnimator.ofFloat(cancelButton, "translationZ", AndroidUtilities.dp(4), AndroidUtilities.dp(2)).setDuration(200));
            cancelButton.setStateListAnimator(animator);
        }

        sendButton = new Button(context);
        sendButton.setText(LocaleController.getString("Send", R.string.Send));
        sendButton.setOnClickListener(this);
        sendButton.setTypeface(AndroidUtilities.getTypeface("REGULAR"));
        sendButton.setTextColor(0xffffffff);
        sendButton.setHighlightColor(Theme.getDefaultColor("actionBarDefault"));
        sendButton.setSingleLine();
        sendButton.setBackgroundResource(R.drawable.teletalk_btn2_states);
        if (Build.VERSION.SDK_INT >= 21) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(sendButton, "translationZ", AndroidUtilities.dp(2), AndroidUtilities.dp(4)).setDuration(200));
            animator.addState(new int[]{}, ObjectAnimator.ofFloat(sendButton, "translationZ", AndroidUtilities.dp(4), AndroidUtilities.dp(2)).setDuration(200));
            sendButton.setStateListAnimator(animator);
        }

        buttons.addView(cancelButton, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f, 20, 20, 5, 15));
        buttons.addView(sendButton, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f, 5, 20, 20, 15));

        contentLayout.addView(buttons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerView = new FrameLayout(context);
        containerView.setWillNotDraw(false);
        // The content height is the shorter screen side minus 45 dp. Example: a 1080x1920 screen
        // at density 3 gives 1080 - 135 = 945 px.
        containerView.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) - AndroidUtilities.dp(45)));
    }

    @Override
    public void onClick(View v) {
        // The delegate is called only on Send and only before the sheet closes, so it must be
        // non-null by the time Send is tapped.
        if (v.equals(sendButton)) {
            delegate.send(document);
            onBackPressed();
        } else if (v.equals(cancelButton)) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public interface StickerConfirmDialogDelegate {
        void send(TLRPC.Document document);

        void cancel();
    }
}
