/*
 * Shows a trends feed in a RecyclerView as one TrendMessageCell row per item, followed by a single
 * footer row that is always last. The adapter keeps the list it is given and edits it in place
 * through appendItems and removeItem, sending the matching range notifications so the footer row
 * moves with the data. The footer shows loading, no-more-items or try-again according to
 * footerState. setFooterState rebinds only that last row, and a tap on the footer asks the trends
 * presenter for more items only in the try-again state.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ir.teletalk.app.R;

import java.util.List;

import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.ui.Cells.TrendMessageCell;
import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.ui.Components.LayoutHelper;

public class TrendsAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy; positions 0 to size-1 map directly to it.
     */
    List<BaseContentDTO> items;

    Context context;

    // footer state: 0 loading, 1 no more items, 2 try again
    int footerState = 0;

    /**
     * Set once on each message cell in onCreateViewHolder, so recycled cells keep it across binds.
     */
    TrendMessageCell.TrendMsgCellDelegate cellDelegate;

    public TrendsAdapter(Context context, List<BaseContentDTO> items, TrendMessageCell.TrendMsgCellDelegate cellDelegate) {
        this.context = context;
        this.items = items;
        this.cellDelegate = cellDelegate;
    }

    /**
     * New rows go in at the old size, which is where the footer was, so the footer moves down.
     * Example: with 3 items the footer is at 3; appending 2 inserts positions 3 and 4, and the
     * footer ends at 5.
     */
    public void appendItems(List<BaseContentDTO> messages) {
        int index = items.size();
        items.addAll(messages);
        notifyItemRangeInserted(index, messages.size());
    }

    public void setFooterState(int state) {
        footerState = state;
        // The footer is always the last position, so only that row is rebound and showState picks
        // the visible child.
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * True whenever the state is 0, the loading state, whether or not a request is actually
     * running.
     */
    public boolean isLoading() {
        return footerState == 0;
    }

    public void removeItem(BaseContentDTO trend) {
        // The index is taken before removal because notifyItemRemoved needs the row's old
        // position.
        int index = items.indexOf(trend);
        items.remove(trend);
        notifyItemRemoved(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == 1) {
            TrendMessageCell cell = new TrendMessageCell(context);
            v = cell;
            cell.setDelegate(cellDelegate);
        } else if (viewType == 0) {
            v = new FooterView(context);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps in the loading or no-more-items states do nothing; only try-again
                    // triggers loadMore.
                    if (footerState == 2) {
                        TrendsPresenterImpl.getInstance(context).loadMore();
                    }
                }
            });
        }
        return new CellViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // The type is recomputed from the position, so the cast below matches the view that
        // onCreateViewHolder built for that type.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            TrendMessageCell cell = (TrendMessageCell) view;
            cell.setMessage(items.get(position));
        } else if (viewType == 0) {
            FooterView footerView = (FooterView) view;
            footerView.showState(footerState);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer; an empty list still gives one row, with the footer at
        // position 0.
        return items.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 0 is the footer and type 1 a message cell; these are the only two values
        // onCreateViewHolder handles.
        if (position == getItemCount() - 1) {
            return 0;
        } else {
            return 1;
        }
    }

    class CellViewHolder extends RecyclerView.ViewHolder {

        public CellViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The footer row: a vertical, centered stack of a no-more-items text, a try-again text and an
     * indeterminate spinner.
     */
    class FooterView extends LinearLayout {

        ProgressBar progressBar;

        TextView noMoreItemsView;
        TextView tryAgainView;

        public FooterView(Context context) {
            super(context);
            buildLayout();
        }

        private void buildLayout() {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);

            noMoreItemsView = new TextView(getContext());
            noMoreItemsView.setText(LocaleController.getString("NoMoreItems", R.string.NoMoreItems));
            noMoreItemsView.setGravity(Gravity.CENTER);
            noMoreItemsView.setTextColor(getResources().getColor(R.color.gray));

            tryAgainView = new TextView(getContext());
            tryAgainView.setText(LocaleController.getString("TryAgain", R.string.TryAgain));
            tryAgainView.setGravity(Gravity.CENTER);
            tryAgainView.setTextColor(getResources().getColor(R.color.gray));

            int p10 = AndroidUtilities.dp(10);
            noMoreItemsView.setPadding(p10, p10, p10, p10);
            tryAgainView.setPadding(p10, p10, p10, p10);

            noMoreItemsView.setTextSizeUnchanged(17);
            tryAgainView.setTextSizeUnchanged(17);

            addView(noMoreItemsView, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(tryAgainView, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            addView(progressBar, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // The width is MATCH_PARENT so the centered children are centered across the whole
            // row.
            setLayoutParams(LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Each known state makes exactly one child visible; any value other than 0, 1 or 2 leaves
         * visibility as it was. Until the first call all three children are visible, and
         * onBindViewHolder calls this on every bind.
         */
        public void showState(int state) {
            if (state == 0) {
                progressBar.setVisibility(VISIBLE);
                noMoreItemsView.setVisibility(GONE);
                tryAgainView.setVisibility(GONE);
            } else if (state == 1) {
                progressBar.setVisibility(GONE);
                noMoreItemsView.setVisibility(VISIBLE);
                tryAgainView.setVisibility(GONE);
            } else if (state == 2) {
                progressBar.setVisibility(GONE);
                noMoreItemsView.setVisibility(GONE);
                tryAgainView.setVisibility(VISIBLE);
            }
        }
    }


}
