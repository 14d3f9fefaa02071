/*
 * Adds fixed pixel offsets around every RecyclerView item, optionally dropping the top gap of the
 * first item and the bottom gap of the last.
 */
package org.telegram.hojjat.ui;

import android.graphics.Rect;
import android.view.View;

import org.telegram.messenger.support.widget.RecyclerView;

public class ItemOffsetsDecoration extends RecyclerView.ItemDecoration {

    private int left, top, right, bottom;
    private boolean skipLast, skipFirst;

    public ItemOffsetsDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setSkipLast(boolean skipLast) {
        this.skipLast = skipLast;
    }

    public void setSkipFirst(boolean skipFirst) {
        this.skipFirst = skipFirst;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = left;
        outRect.right = right;
        // Last is measured against the adapter count: with 5 items, position 4 gets no bottom gap
        // when skipLast is set, and a skipped side keeps whatever outRect held.
        if (!(skipLast && parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1))
            outRect.bottom = bottom;
        if (!(skipFirst && parent.getChildAdapterPosition(view) == 0))
            outRect.top = top;
    }
}
