// Stand-in for the messenger core: its RecyclerView, here recyclerview-v7's
// android.support.v7.widget.RecyclerView. ItemDecoration and OnScrollListener are given again so
// that the app's overrides, which take this RecyclerView, are called.
package org.telegram.messenger.support.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class RecyclerView extends android.support.v7.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public abstract static class ItemDecoration extends android.support.v7.widget.RecyclerView.ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, android.support.v7.widget.RecyclerView parent, State state) {
            if (parent instanceof RecyclerView) {
                getItemOffsets(outRect, view, (RecyclerView) parent, state);
            } else {
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
    }

    public abstract static class OnScrollListener extends android.support.v7.widget.RecyclerView.OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(android.support.v7.widget.RecyclerView recyclerView, int newState) {
            // Calls from a RecyclerView that is not this subclass are dropped, so this listener
            // hears nothing there, while ItemDecoration above falls back to the support class.
            if (recyclerView instanceof RecyclerView) {
                onScrollStateChanged((RecyclerView) recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(android.support.v7.widget.RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView instanceof RecyclerView) {
                onScrolled((RecyclerView) recyclerView, dx, dy);
            }
        }
    }
}
