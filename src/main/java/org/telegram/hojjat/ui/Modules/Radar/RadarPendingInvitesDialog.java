/*
 * Shows incoming radar invites one card at a time in a horizontal list that ignores touch, so the
 * accept and reject buttons drive it. setInvites creates or refreshes the adapter and jumps to the
 * first card. updateButtons then reads the first visible card's status and sets both button
 * labels, with acceptState and rejectState caching the current labels. Accepting, rejecting or a
 * cell timeout changes the status on the shared FlirtDataDTO and posts it through
 * NotificationCenter as updateGapRequest. Then the dialog moves to the next card or closes, and a
 * second tap on an accepted card closes it and hands the username to the delegate. A second panel
 * in the same root, reached by alpha fades, lets the user turn on blocking of further requests
 * through RadarPresenterImpl.
 */
package org.telegram.hojjat.ui.Modules.Radar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ir.teletalk.app.R;

import java.util.List;

import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.ui.Cells.RadarPendingInviteCell;
import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.LayoutHelper;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Handles clicks for its own buttons and panel views itself, and is the delegate every invite cell
 * is built with in onCreateViewHolder.
 */
public class RadarPendingInvitesDialog extends Dialog implements View.OnClickListener, RadarPendingInviteCell.PendingInviteCellDelegate {


    private RelativeLayout contentLayout;
    private LinearLayout blockPanel;

    /**
     * Count shown in the footer: set to the full list size by setInvites and lowered by one on
     * each scrollToNext, so it counts cards not yet passed rather than the adapter size.
     */
    private int invitesCount;
    private RecyclerListView invitesList;
    private InvitesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView footerView;
    private Button acceptButton, rejectButton;
    private LinearLayout actionsLayout;
    private TextView blockRequestsView;
    private TextView confirmView, cancelView;

    /**
     * -1 matches no real state, so the first updateButtons call always applies text and background
     * to both buttons.
     */
    private int acceptState = -1;
    private int rejectState = -1;

    /**
     * Must be set before the user can tap accept on an accepted card, since onClick calls
     * shouldStartChat on it directly.
     */
    private RadarPendingInvitesDialogDelegate delegate;

    public void setDelegate(RadarPendingInvitesDialogDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Called with the accepted requester's username after the dialog has already been dismissed.
     */
    public interface RadarPendingInvitesDialogDelegate {
        void shouldStartChat(String username);
    }

    /**
     * Views are built here, so setInvites can follow straight after construction; until then the
     * list has no adapter.
     */
    public RadarPendingInvitesDialog(Context context) {
        super(context);
        createViews();
    }


    private void createViews() {
        // Both panels are centered in one RelativeLayout; contentLayout is added second so it
        // draws above blockPanel, and switchPanels only fades their alpha.
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setBackgroundColor(Color.WHITE);

        createBlockPanel();
        rootLayout.addView(blockPanel, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT));

        createContentLayout();
        rootLayout.addView(contentLayout, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT));

        // Must run before setContentView, as Android rejects window feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootLayout);
        // Back and outside taps do not close it; only dismissDialog does.
        setCancelable(false);
        // The window width comes from the cell's own size helper, so the horizontal list lines up
        // with the invite cards it holds.
        getWindow().setLayout(RadarPendingInviteCell.computeCellSize(getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    private void createContentLayout() {
        // getDimenDp values feed LayoutHelper margins. spaceMediumPx is in pixels because setPadding takes
        // pixels.
        int spaceLarge = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_large);
        int spaceMedium = AndroidUtilities.getDimenDp(getContext(), R.dimen.space_medium);
        int spaceMediumPx = AndroidUtilities.getDimenPx(getContext(), R.dimen.space_medium);

        contentLayout = new RelativeLayout(getContext());
        contentLayout.setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(getContext());
        titleView.setText(LocaleController.getString("RadarRequestsDialogTitle", R.string.RadarRequestsDialogTitle));
        titleView.setTextColor(getContext().getResources().getColor(R.color.darkGray));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_large));
        titleView.setTypeface(AndroidUtilities.getTypeface("BOLD"));
        titleView.setId(R.id.title);
        contentLayout.addView(titleView, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, spaceLarge, spaceLarge, spaceLarge, 0, RelativeLayout.ALIGN_PARENT_TOP));


        // The list ignores touches; it is only scrolled by the buttons
        invitesList = new RecyclerListView(getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }


            // Flings are scaled to 1% of their velocity, e.g. 3000 px/s becomes 30 px/s, so no
            // fling carries the list far past a card.
            @Override
            public boolean fling(int velocityX, int velocityY) {
                return super.fling((int) (velocityX * 0.01), (int) (velocityY * 0.01));
            }
        };
        // When a smoothScrollToPosition from scrollToNext settles, a new card is first visible, so
        // both buttons are refreshed for it with animation.
        invitesList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateButtons(true);
                }
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        // Cards sit side by side; findFirstVisibleItemPosition gives the leftmost card, which the
        // adapter treats as the current one.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        invitesList.setLayoutManager(layoutManager);
        invitesList.setId(R.id.body);
        contentLayout.addView(invitesList, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, RelativeLayout.BELOW, titleView.getId()));

        footerView = new TextView(getContext());
        footerView.setId(R.id.footer);
        footerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        footerView.setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_small));
        contentLayout.addView(footerView, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, 0, spaceLarge, 0, 0, RelativeLayout.BELOW, invitesList.getId()));

        actionsLayout = new LinearLayout(getContext());
        actionsLayout.setId(R.id.actions);
        actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // With a weight of 1 on each button and width 0, each gets half the row.
        actionsLayout.setWeightSum(2);
        contentLayout.addView(actionsLayout, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, RelativeLayout.BELOW, footerView.getId()));

        rejectButton = new Button(getContext());
        rejectButton.setOnClickListener(this);
        rejectButton.setTypeface(AndroidUtilities.getTypeface("LIGHT"));
        rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_small));
        rejectButton.setTextColor(Color.WHITE);
        rejectButton.setHighlightColor(Theme.getColor("actionBarDefault"));
        rejectButton.setSingleLine();

        // On API 21 and later, elevation animates over 200 ms: from 2dp up to 4dp while pressed
        // and back down to 2dp otherwise.
        if (Build.VERSION.SDK_INT >= 21) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(rejectButton, "translationZ", new float[]{AndroidUtilities.dp(2), AndroidUtilities.dp(4)}).setDuration(200));
            animator.addState(new int[]{}, ObjectAnimator.ofFloat(rejectButton, "translationZ", new float[]{AndroidUtilities.dp(4), AndroidUtilities.dp(2)}).setDuration(200));
            rejectButton.setStateListAnimator(animator);
        }
        // The inner margin is spaceLarge / 2 on each button, so the gap between them equals the outer
        // margin spaceLarge.
        actionsLayout.addView(rejectButton, LayoutHelper.createLinear(0, WRAP_CONTENT, 1.0f, spaceLarge, spaceMedium, spaceLarge / 2, spaceLarge));

        acceptButton = new Button(getContext());
        acceptButton.setOnClickListener(this);
        acceptButton.setTypeface(AndroidUtilities.getTypeface("LIGHT"));
        acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_small));
        acceptButton.setTextColor(Color.WHITE);
        acceptButton.setHighlightColor(Theme.getColor("actionBarDefault"));
        acceptButton.setSingleLine();

        if (Build.VERSION.SDK_INT >= 21) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(acceptButton, "translationZ", new float[]{AndroidUtilities.dp(2), AndroidUtilities.dp(4)}).setDuration(200));
            animator.addState(new int[]{}, ObjectAnimator.ofFloat(acceptButton, "translationZ", new float[]{AndroidUtilities.dp(4), AndroidUtilities.dp(2)}).setDuration(200));
            acceptButton.setStateListAnimator(animator);
        }
        actionsLayout.addView(acceptButton, LayoutHelper.createLinear(0, WRAP_CONTENT, 1.0f, spaceLarge / 2, spaceMedium, spaceLarge, spaceLarge));


        blockRequestsView = new TextView(getContext());
        // The label reflects the stored blocking flag at build time; when already blocking it is
        // grey and onClick ignores taps on it.
        if (RadarPresenterImpl.isBlockingRequests(getContext())) {
            blockRequestsView.setText(LocaleController.getString("RadarRequestsBlocked", R.string.RadarRequestsBlocked));
            blockRequestsView.setTextColor(getContext().getResources().getColor(R.color.gray));

        } else {
            blockRequestsView.setText(LocaleController.getString("BlockRadarRequests", R.string.BlockRadarRequests));
            blockRequestsView.setTextColor(Theme.getColor("actionBarDefault"));

        }

        blockRequestsView.setTextSize(AndroidUtilities.getDimenSp(getContext(), R.dimen.text_size_normal));
        blockRequestsView.setPadding(spaceMediumPx, 0, spaceMediumPx, spaceMediumPx);
        blockRequestsView.setGravity(Gravity.CENTER);
        blockRequestsView.setOnClickListener(this);
        contentLayout.addView(blockRequestsView, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT, RelativeLayout.BELOW, actionsLayout.getId()));

    }


    private void createBlockPanel() {
        // Pixel spacing for setPadding; the text below gets twice this much bottom padding before
        // the button row.
        int twenty = AndroidUtilities.getDimenPx(getContext(), R.dimen.space_large);

        blockPanel = new LinearLayout(getContext());
        blockPanel.setOrientation(LinearLayout.VERTICAL);
        blockPanel.setBackgroundColor(Color.WHITE);
        blockPanel.setPadding(twenty, twenty, twenty, twenty);

        TextView text = new TextView(getContext());
        text.setTextSize(AndroidUtilities.getDimenSp(getContext(), R.dimen.text_size_large));
        text.setText(LocaleController.getString("BlockAllRequestsText", R.string.BlockRadarRequestsText));
        text.setTextColor(getContext().getResources().getColor(R.color.darkGray));
        text.setPadding(0, 0, 0, twenty * 2);
        blockPanel.addView(text, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout buttonsContainer = new LinearLayout(getContext());
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);

        confirmView = new TextView(getContext());
        confirmView.setTextSize(AndroidUtilities.getDimenSp(getContext(), R.dimen.text_size_large));
        confirmView.setTypeface(AndroidUtilities.getTypeface("BOLD"));
        confirmView.setTextColor(Theme.getColor("actionBarDefault"));
        confirmView.setText(LocaleController.getString("Confirm", R.string.Confirm));
        confirmView.setOnClickListener(this);
        buttonsContainer.addView(confirmView, LayoutHelper.createLinear(0, WRAP_CONTENT, 1.0f));

        cancelView = new TextView(getContext());
        cancelView.setTextSize(AndroidUtilities.getDimenSp(getContext(), R.dimen.text_size_large));
        cancelView.setTypeface(AndroidUtilities.getTypeface("BOLD"));
        cancelView.setTextColor(Theme.getColor("actionBarDefault"));
        cancelView.setText(LocaleController.getString("Cancel", R.string.Cancel));
        cancelView.setOnClickListener(this);
        buttonsContainer.addView(cancelView, LayoutHelper.createLinear(0, WRAP_CONTENT, 1.0f));

        blockPanel.addView(buttonsContainer, LayoutHelper.createRelative(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Stops the timer of every cell currently attached to the list before dismissing; any
     * exception thrown by dismiss is ignored.
     */
    private void dismissDialog() {
        for (int i = 0; i < invitesList.getChildCount(); i++) {
            View view = invitesList.getChildAt(i);
            if (view instanceof RadarPendingInviteCell) {
                RadarPendingInviteCell cell = (RadarPendingInviteCell) view;
                cell.stopTimer();
            }
        }
        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    // Accept states: 0 pending, 3 accepted, 4 expired; reject states: 1 pending, 2 next card, 5 close
    private void updateButtons(boolean doAnimated) {
        // A null current card leaves both buttons as they are, and so does any status other than
        // expired, pending or accepted.
        FlirtDataDTO currentFlirt = this.adapter.getCurrentFlirt();
        if (currentFlirt != null) {
            if (currentFlirt.getStatus() == FlirtStatus.expired) {
                setAcceptState(4, doAnimated);
                // On the last card reject becomes Close (5), otherwise Next (2); the same rule is
                // used for accepted cards.
                setRejectState(this.adapter.isLastItemVisible() ? 5 : 2, doAnimated);

            } else if (currentFlirt.getStatus() == FlirtStatus.pending) {
                setAcceptState(0, doAnimated);
                setRejectState(1, doAnimated);

            } else if (currentFlirt.getStatus() == FlirtStatus.accepted) {
                setAcceptState(3, doAnimated);
                setRejectState(this.adapter.isLastItemVisible() ? 5 : 2, doAnimated);
            }
        }
    }

    /**
     * State 4 is applied at once and disables the button. States 0 and 3 enable it, collapse it,
     * swap its text in onAnimationEnd, then expand it again. With anim false both steps take 0 ms but
     * still go through the listener.
     */
    private void setAcceptState(final int state, final boolean anim) {
        // Repeat calls with the cached state do nothing, e.g. updateButtons after every idle
        // scroll on the same card.
        if (acceptState != state) {
            acceptState = state;

            if (state == 4) {
                acceptButton.setText(LocaleController.getString("RadarAcceptRequestButton", R.string.RadarAcceptRequestButton));
                acceptButton.setBackgroundResource(R.drawable.teletalk_btn2_states);
                acceptButton.setEnabled(false);

            } else {
                acceptButton.setEnabled(true);
                // setListener replaces any listener left on this button's shared view animator, so
                // only the newest state's swap runs.
                acceptButton.animate().scaleY(0f).setDuration(anim ? 100 : 0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (state == 0) {
                            acceptButton.setText(LocaleController.getString("RadarAcceptRequestButton", R.string.RadarAcceptRequestButton));
                            acceptButton.setBackgroundResource(R.drawable.teletalk_btn2_states);

                        } else if (state == 3) {
                            acceptButton.setText(LocaleController.getString("RadarStartMessaging", R.string.RadarStartMessaging));
                            acceptButton.setBackgroundResource(R.drawable.teletalk_btn2_states);
                        }

                        // The listener is cleared before expanding; otherwise this onAnimationEnd
                        // would fire again at the end of the expand and restart it without end.
                        acceptButton.animate().setListener(null).scaleY(1f).setDuration(anim ? 100 : 0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }

    /**
     * Runs the same collapse, swap and expand sequence as setAcceptState for every state; unlike
     * it there is no instant branch and the button is never disabled.
     */
    private void setRejectState(final int state, final boolean anim) {
        if (rejectState != state) {
            rejectState = state;

            rejectButton.animate().scaleY(0f).setDuration(anim ? 100 : 0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (state == 1) {
                        rejectButton.setText(LocaleController.getString("RadarRejectRequestButton", R.string.RadarRejectRequestButton));
                        rejectButton.setBackgroundResource(R.drawable.teletalk_btn3_states);

                    } else if (state == 2) {
                        rejectButton.setText(LocaleController.getString("RadarNextCard", R.string.RadarNextCard));
                        rejectButton.setBackgroundResource(R.drawable.teletalk_btn_states);

                    } else if (state == 5) {
                        rejectButton.setText(LocaleController.getString("Close", R.string.Close));
                        rejectButton.setBackgroundResource(R.drawable.teletalk_btn_states);
                    }

                    // Clearing the listener keeps the expand from re-entering this callback.
                    rejectButton.animate().setListener(null).scaleY(1f).setDuration(anim ? 100 : 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * The list must be non-null. The first call creates the adapter and updates buttons and footer
     * without animation; later calls swap in the new list (the adapter keeps this list object),
     * jump to the first card and animate, shaking the footer.
     */
    public void setInvites(List<FlirtDataDTO> invites) {
        boolean firstTime = false;
        if (this.adapter != null) {
            this.adapter.updateItems(invites);

        } else {
            this.adapter = new InvitesAdapter(getContext(), invites);
            this.invitesList.setAdapter(this.adapter);
            firstTime = true;
        }
        this.invitesCount = invites.size();
        // Resets to the first card so the current card matches invitesCount being reset to the
        // full size.
        this.invitesList.scrollToPosition(0);

        // Right after setAdapter no layout has run, so getCurrentFlirt maps the missing position
        // to index 0 and still finds the first card.
        updateButtons(!firstTime);
        updateFooter(!firstTime);
    }

    /**
     * Uses the singular string only for exactly 1; 0 and counts above 1 take the plural, e.g. 3
     * gives the plural with 3.
     */
    private void updateFooter(boolean animate) {
        if (this.invitesCount == 1) {
            this.footerView.setText(LocaleController.formatString("RadarNumberOfRequests_one", R.string.RadarNumberOfRequests_one, this.invitesCount));
        } else {
            this.footerView.setText(LocaleController.formatString("RadarNumberOfRequests", R.string.RadarNumberOfRequests, this.invitesCount));
        }

        if (animate) {
            Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim);
            footerView.startAnimation(shake);
        }
    }

    /**
     * Both panels stay laid out; only their alpha cross-fades over 200 ms.
     */
    private void switchPanels(boolean toBlockPanel) {
        blockPanel.animate().alpha(toBlockPanel ? 1 : 0)
                .setDuration(200)
                .start();
        contentLayout.animate().alpha(!toBlockPanel ? 1 : 0)
                .setDuration(200)
                .start();
    }

    /**
     * Block, confirm and cancel act at any time, but accept and reject are ignored unless the list
     * is idle, so a tap during a smooth scroll cannot act on the card that is leaving.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(blockRequestsView)) {
            if (!RadarPresenterImpl.isBlockingRequests(getContext())) {
                switchPanels(true);
            }
        } else if (v.equals(confirmView)) {

            // The blocking flag is stored first, then the label turns grey so later taps on it are
            // ignored.
            RadarPresenterImpl.setBlockRadarRequests(getContext(), true);
            blockRequestsView.setText(LocaleController.getString("RadarRequestsBlocked", R.string.RadarRequestsBlocked));
            blockRequestsView.setTextColor(getContext().getResources().getColor(R.color.gray));

            switchPanels(false);

        } else if (v.equals(cancelView)) {
            switchPanels(false);

        } else if (invitesList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {

            final FlirtDataDTO currentFlirt = this.adapter.getCurrentFlirt();
            if (v.equals(acceptButton)) {

                if (currentFlirt.getStatus() == FlirtStatus.pending) {
                    currentFlirt.setStatus(FlirtStatus.accepted);
                    // The status is set on the shared DTO before posting, so listeners receive the
                    // already updated object.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGapRequest, currentFlirt);

                    setAcceptState(3, true);
                    setRejectState(this.adapter.isLastItemVisible() ? 5 : 2, true);
                    // Only the accepted card's cell gets hideTimer; the other cells' timers keep
                    // running.
                    updateCells(currentFlirt);

                } else if (currentFlirt.getStatus() == FlirtStatus.accepted) {

                    // Dismissing first stops the cell timers before the chat is opened.
                    dismissDialog();

                    delegate.shouldStartChat(currentFlirt.getFlirterUser().getUsername());
                }

            } else if (v.equals(rejectButton)) {

                // Rejecting a pending request closes the dialog on the last card and otherwise
                // advances. An accepted or expired card's reject button means next or close, so it
                // skips the status change.
                if (currentFlirt.getStatus() == FlirtStatus.pending) {
                    currentFlirt.setStatus(FlirtStatus.rejected);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGapRequest, currentFlirt);

                    if (this.adapter.isLastItemVisible()) {
                        dismissDialog();
                    } else {
                        scrollToNext();
                    }
                } else if (currentFlirt.getStatus() == FlirtStatus.accepted || currentFlirt.getStatus() == FlirtStatus.expired) {
                    if (this.adapter.isLastItemVisible()) {
                        dismissDialog();
                    } else {
                        scrollToNext();
                    }
                }
            }
        }
    }

    /**
     * Scans only cells attached to the list and matches them to the flirt by id.
     */
    private void updateCells(FlirtDataDTO flirt) {
        for (int i = 0; i < invitesList.getChildCount(); i++) {
            View view = invitesList.getChildAt(i);
            if (view instanceof RadarPendingInviteCell) {
                RadarPendingInviteCell cell = (RadarPendingInviteCell) view;
                if (cell.getRequest().getFlirtId().intValue() == flirt.getFlirtId().longValue()) {
                    cell.hideTimer();
                }
            }
        }
    }

    /**
     * Moves one position past the first visible card and lowers the footer count without a shake,
     * e.g. 3 invites on card 0 scroll to card 1 and show 2. The buttons change later, when the
     * scroll listener sees the list go idle.
     */
    private void scrollToNext() {
        this.invitesList.smoothScrollToPosition(this.layoutManager.findFirstVisibleItemPosition() + 1);
        this.invitesCount--;
        updateFooter(false);
    }

    /**
     * Only a timeout for the current card acts; timeouts reported for other cells are ignored. The
     * expired status is posted, the dialog then closes on the last card or moves on, and the toast
     * is shown in both cases.
     */
    @Override
    public void cardTimedOut(FlirtDataDTO flirt) {
        if (flirt.getFlirtId().longValue() == this.adapter.getCurrentFlirt().getFlirtId().longValue()) {

            flirt.setStatus(FlirtStatus.expired);
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGapRequest, flirt);

            if (this.adapter.isLastItemVisible()) {
                dismissDialog();

            } else {
                scrollToNext();
            }

            AndroidUtilities.showNiceToast(getContext(),
                    LocaleController.getString("RadarRequestTimedOut", R.string.RadarRequestTimedOut), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Inner class so it can read the dialog's layoutManager for its current-card and last-card
     * checks.
     */
    private class InvitesAdapter extends RecyclerView.Adapter {

        Context context;
        List<FlirtDataDTO> invites;

        /**
         * Keeps the given list and rebinds all visible cells.
         */
        public void updateItems(List<FlirtDataDTO> items) {
            this.invites = items;
            notifyDataSetChanged();
        }

        public InvitesAdapter(Context context, List<FlirtDataDTO> invites) {
            this.context = context;
            this.invites = invites;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell gets this dialog as its delegate, which is how cardTimedOut reaches it.
            return new InviteViewHolder(new RadarPendingInviteCell(context, RadarPendingInvitesDialog.this));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RadarPendingInviteCell view = (RadarPendingInviteCell) holder.itemView;
            view.setRequest(this.invites.get(position));
        }

        @Override
        public int getItemCount() {
            return this.invites.size();
        }

        /**
         * The current card is the first visible position; -1 (no position, e.g. before the first
         * layout) is mapped to 0. Index errors, such as on an empty list, are caught and give
         * null.
         */
        public FlirtDataDTO getCurrentFlirt() {
            try {
                int index = layoutManager.findFirstVisibleItemPosition();
                return this.invites.get(index < 0 ? 0 : index);
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * True when the first visible position is the last index, e.g. position 2 of 3 invites.
         * With an empty list both sides are -1, so it returns true.
         */
        private boolean isLastItemVisible() {
            return layoutManager.findFirstVisibleItemPosition() == this.invites.size() - 1;
        }

        private class InviteViewHolder extends RecyclerView.ViewHolder {

            public InviteViewHolder(View itemView) {
                super(itemView);
            }
        }

    }
}
