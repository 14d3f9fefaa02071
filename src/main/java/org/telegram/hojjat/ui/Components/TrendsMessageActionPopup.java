/*
 * Shows a white card that lists text actions vertically and reports taps by index. Each row's tag
 * holds its position in the array given to setActions, and onClick passes that tag to the
 * PopupDelegate. With no delegate set, taps are ignored.
 */
package org.telegram.hojjat.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ir.teletalk.app.R;

import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class TrendsMessageActionPopup extends CardView implements View.OnClickListener {

    LinearLayout actionContainer;
    PopupDelegate delegate;

    public TrendsMessageActionPopup(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        setCardBackgroundColor(Color.WHITE);
        setUseCompatPadding(true);
        actionContainer = new LinearLayout(getContext());
        actionContainer.setOrientation(LinearLayout.VERTICAL);
        actionContainer.setMinimumWidth(AndroidUtilities.dp(50));
        // The list is centred, with a margin of 15 on each side.
        addView(actionContainer, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 15, 15, 15, 15));
    }

    public void setActions(String[] actions) {
        // Rows are appended, not replaced: a second call adds more rows whose ids start again at
        // 0.
        for (int i = 0; i < actions.length; i++) {
            addActionView(actions[i], i);
        }
    }

    public void setDelegate(PopupDelegate delegate) {
        this.delegate = delegate;
    }

    private void addActionView(String text, int id) {
        TextView textView = new TextView(getContext());

        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.darkGray));
        textView.setTextSizeUnchanged(15);
        int p = (int) getResources().getDimension(R.dimen.space_small);
        // Every row except the first gets space_small above it, so the rows are spaced apart with
        // no gap at the top.
        int textPadding = id == 0 ? 0 : p;
        textView.setPadding(0, textPadding, 0, 0);
        // The index also serves as the id that onClick reports.
        textView.setTag(id);
        textView.setOnClickListener(this);

        actionContainer.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        if (delegate != null) {
            // The tag was boxed from an int in addActionView, so this cast holds for every row.
            delegate.onItemClicked((Integer) v.getTag());
        }
    }

    public interface PopupDelegate {
        void onItemClicked(int itemId);
    }
}
