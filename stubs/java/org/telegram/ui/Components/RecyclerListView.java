// Stand-in for the messenger core: RecyclerListView, a RecyclerView whose rows report taps to an
// OnItemClickListener when the SelectionAdapter enables them, and whose edge glow takes a colour.
package org.telegram.ui.Components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EdgeEffect;

import org.telegram.messenger.support.widget.RecyclerView;

public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * An adapter that says which rows can be tapped.
     */
    public abstract static class SelectionAdapter extends Adapter {
        public abstract boolean isEnabled(ViewHolder holder);
    }

    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder holder = getChildViewHolder(view);
            if (onItemClickListener == null || holder == null || holder.getAdapterPosition() == NO_POSITION) {
                return;
            }
            Adapter adapter = getAdapter();
            if (adapter instanceof SelectionAdapter && !((SelectionAdapter) adapter).isEnabled(holder)) {
                return;
            }
            onItemClickListener.onItemClick(view, holder.getAdapterPosition());
        }
    };

    public RecyclerListView(Context context) {
        super(context);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (onItemClickListener != null) {
                    // In this stub, taps come through each row's own click listener, which this
                    // replaces; the messenger's list finds taps with a touch listener on the list
                    // itself.
                    view.setOnClickListener(rowClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(listener != null ? rowClickListener : null);
        }
    }

    public void setGlowColor(final int color) {
        setEdgeEffectFactory(new EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull android.support.v7.widget.RecyclerView view, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(color);
                return edgeEffect;
            }
        });
    }
}
