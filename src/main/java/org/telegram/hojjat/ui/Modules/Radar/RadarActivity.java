/*
 * Implements the view half of the radar feature. The shared RadarPresenterImpl instance receives
 * this fragment through setView at the end of createView and loses it in onDestroy. In between,
 * the presenter switches among three stacked layouts, sets the footer and moves each user card
 * through its request states, while the terms checkbox, search button, request and skip buttons
 * and pager swipes call back into it. Card states live in cardStates by user id, because the
 * ViewPager builds and drops pages as the user moves and instantiateItem reapplies a stored state
 * to a new page. currentPage only moves forward, with one skipCard call for each card passed.
 */
package org.telegram.hojjat.ui.Modules.Radar;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.teletalk.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.armin.ui.SafeViewPager;
import org.telegram.hojjat.AppUsageTracker;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.ui.Cells.RadarUserCell;
import org.telegram.hojjat.ui.Components.HypnoticAnimationView;
import org.telegram.hojjat.ui.pager.ScaleFadeTransformer;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The radar screen: terms and the search button before a search, the hypnotic dots while
 * searching, then one card per nearby user with request and skip actions, and the daily-quota
 * footer. All decisions are the presenter's; this screen only shows what it is told.
 */
public class RadarActivity extends BaseFragment implements RadarView, RadarUserCell.RadarUserCellDelegate {

    /**
     * Identifies the location permission request in the permission result that the parent activity
     * receives.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 4600;

    // card states as the presenter last set them, kept by user id so a page made later shows it
    private static final int CARD_SENDING = 0, CARD_WAITING = 1, CARD_FAILED = 2, CARD_ACCEPTED = 3, CARD_REJECTED = 4, CARD_TIMED_OUT = 5;

    /**
     * Obtained with the application context from getInstance, so the presenter outlives this
     * fragment and must be detached in onDestroy.
     */
    private RadarPresenter presenter;

    private LinearLayout beforeSearchLayout;
    private LinearLayout termsPanel;
    private CheckBox termsCheck;
    private Button searchButton;
    private LinearLayout searchingLayout;
    private HypnoticAnimationView hypnoticView;
    private LinearLayout afterSearchLayout;
    private SafeViewPager pager;
    private UsersAdapter adapter;
    private Button requestButton;
    private Button skipButton;
    private TextView footerView;

    /**
     * Replaced, never edited in place: setupNearbies copies the list it gets, so later changes to
     * the caller's list do not reach the pager.
     */
    private List<UserDTO> users = new ArrayList<>();
    /**
     * The index of the card in use. setupNearbies resets it to 0; otherwise it only grows, through
     * onPageSelected.
     */
    private int currentPage;
    /**
     * Each value is {state, seconds}; setCardTimeLeft updates seconds in the same array, so pages
     * built later show the latest timer.
     */
    private final HashMap<Long, int[]> cardStates = new HashMap<>();

    /**
     * The presenter is fetched here, before createView uses it for listeners and setView; the open
     * is also recorded through AppUsageTracker.
     */
    @Override
    public boolean onFragmentCreate() {
        presenter = RadarPresenterImpl.getInstance(ApplicationLoader.applicationContext);
        AppUsageTracker.recordNearbyOpen(ApplicationLoader.applicationContext);
        return true;
    }

    @Override
    public View createView(Context context) {
        // Item id -1 is handled as back; the fragment finishes only when onBackPressed returns
        // true.
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("RadarTitle", R.string.RadarTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1 && onBackPressed()) {
                    finishFragment();
                }
            }
        });

        // One spacing value is used for the before-search padding and the footer, which takes half
        // of it vertically.
        int padding = AndroidUtilities.getDimenPx(context, R.dimen.space_large);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);

        FrameLayout content = new FrameLayout(context);
        // Height 0 with weight 1 lets the content area take all the height the footer leaves.
        root.addView(content, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));

        // before search: the terms panel over the search button
        beforeSearchLayout = new LinearLayout(context);
        beforeSearchLayout.setOrientation(LinearLayout.VERTICAL);
        beforeSearchLayout.setGravity(Gravity.CENTER);
        beforeSearchLayout.setPadding(padding, padding, padding, padding);

        termsPanel = new LinearLayout(context);
        termsPanel.setOrientation(LinearLayout.VERTICAL);
        TextView termsText = new TextView(context);
        termsText.setText(LocaleController.getString("RadarTermsText", R.string.RadarTermsText));
        termsText.setTextColor(context.getResources().getColor(R.color.darkGray));
        termsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
        termsPanel.addView(termsText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        termsCheck = new CheckBox(context);
        termsCheck.setText(LocaleController.getString("RadarAcceptTerms", R.string.RadarAcceptTerms));
        // A click listener, unlike a checked-change listener, ignores setChecked calls made in
        // code; by the time onClick runs the box has already toggled, so isChecked is the new
        // value.
        termsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.acceptTerms(termsCheck.isChecked());
            }
        });
        termsPanel.addView(termsCheck, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        beforeSearchLayout.addView(termsPanel, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        searchButton = new Button(context);
        searchButton.setText(LocaleController.getString("RadarSearch", R.string.RadarSearch));
        searchButton.setTextColor(0xffffffff);
        searchButton.setBackgroundResource(R.drawable.teletalk_btn2_states);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view checks nothing itself; enableSearchButton is the only gate, because a
                // disabled button gets no clicks.
                presenter.searchForNearbyPeople();
            }
        });
        beforeSearchLayout.addView(searchButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // All three layouts fill the same FrameLayout and start visible; the presenter's show
        // calls leave one of them visible.
        content.addView(beforeSearchLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // searching: the dots and a line of text
        searchingLayout = new LinearLayout(context);
        searchingLayout.setOrientation(LinearLayout.VERTICAL);
        searchingLayout.setGravity(Gravity.CENTER);
        // Four dots with a duration of 3000; the view only runs while showSearchingLayout(true)
        // keeps it started.
        hypnoticView = new HypnoticAnimationView.Builder(context, R.drawable.circle_big).withDotCount(4).withDuration(3000).build();
        searchingLayout.addView(hypnoticView, LayoutHelper.createLinear(200, 200, Gravity.CENTER_HORIZONTAL));
        TextView searchingText = new TextView(context);
        searchingText.setText(LocaleController.getString("RadarSearching", R.string.RadarSearching));
        searchingText.setGravity(Gravity.CENTER);
        searchingText.setTextColor(context.getResources().getColor(R.color.darkGray));
        searchingLayout.addView(searchingText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        content.addView(searchingLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // after search: the cards and their actions
        afterSearchLayout = new LinearLayout(context);
        afterSearchLayout.setOrientation(LinearLayout.VERTICAL);
        pager = new SafeViewPager(context);
        // false keeps the normal page drawing order while the transformer scales and fades pages.
        pager.setPageTransformer(false, new ScaleFadeTransformer());
        adapter = new UsersAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // skipped cards are not shown again: going back returns to the current card
                if (position < currentPage) {
                    // This call fires onPageSelected again with currentPage; that nested call
                    // passes both checks and calls updateActions.
                    pager.setCurrentItem(currentPage);
                    return;
                }
                // Jumping several pages at once, for example from currentPage 1 to position 3,
                // calls skipCard twice, once for each card passed.
                while (currentPage < position) {
                    presenter.skipCard();
                    currentPage++;
                }
                updateActions();
            }
        });
        afterSearchLayout.addView(pager, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        skipButton = new Button(context);
        skipButton.setText(LocaleController.getString("RadarSkip", R.string.RadarSkip));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 users on card 1, the pager moves to card 2 and onPageSelected makes the
                // skipCard call. On card 2 there is no next page, so the else branch calls
                // skipCard itself.
                if (currentPage + 1 < users.size()) {
                    pager.setCurrentItem(currentPage + 1);
                } else {
                    // the last card: skipping it leaves no card, so the user can search again
                    presenter.skipCard();
                    // An empty list makes setupNearbies bring back the before-search layout and
                    // hide the cards and footer.
                    setupNearbies(new ArrayList<UserDTO>());
                }
            }
        });
        actions.addView(skipButton, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1.0f));
        requestButton = new Button(context);
        requestButton.setText(LocaleController.getString("RadarSendRequest", R.string.RadarSendRequest));
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard covers an empty list; the request always goes for the card the user is
                // on.
                if (currentPage < users.size()) {
                    presenter.sendGapRequest(users.get(currentPage));
                }
            }
        });
        actions.addView(requestButton, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1.0f));
        afterSearchLayout.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        content.addView(afterSearchLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(padding, padding / 2, padding, padding / 2);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
        // The footer sits below the weighted content area, so it stays visible whichever layout is
        // shown.
        root.addView(footerView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        fragmentView = root;
        // setView comes last so that any presenter call made from it finds every view field
        // already built.
        presenter.setView(this);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume hands control back to the presenter, including the first one after
        // createView.
        presenter.resume();
    }

    @Override
    public void onDestroy() {
        // Detaching stops the shared presenter from calling into this fragment's views after it is
        // gone.
        presenter.setView(null);
    }

    @Override
    public void showTermsAndConditions(boolean show, boolean animated) {
        termsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableSearchButton(boolean enabled) {
        searchButton.setEnabled(enabled);
        // The disabled state is also shown by half opacity.
        searchButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public void showBeforeSearchLayout(boolean show) {
        // the presenter shows one layout with show true and hides the others with false
        beforeSearchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSearchingLayout(boolean show) {
        searchingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // the dots measure zero while hidden, so they start when shown
        if (show) {
            hypnoticView.start();
        } else {
            hypnoticView.stop();
        }
    }

    @Override
    public void showAfterSearchLayout(boolean show) {
        afterSearchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupNearbies(List<UserDTO> nearbies) {
        // Copied so the pager and cardStates work from a list that only this fragment changes.
        users = new ArrayList<>(nearbies);
        currentPage = 0;
        // States are cleared because a new list means new cards; otherwise a user appearing again
        // would bring back an old request state.
        cardStates.clear();
        adapter.notifyDataSetChanged();
        // No animation. With currentPage already 0, an onPageSelected call from here takes neither
        // branch and only updates the actions.
        pager.setCurrentItem(0, false);
        updateActions();
        if (users.isEmpty()) {
            // every card was skipped: back to the search button (the terms were accepted for it)
            showTermsAndConditions(false, false);
            showBeforeSearchLayout(true);
            showAfterSearchLayout(false);
            showFooter(false);
        }
    }

    @Override
    public void showFooter(boolean show) {
        footerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFooter(String text, int colorResId) {
        // the presenter gives the colour resource of the text as its second value
        footerView.setText(text);
        // colorResId is a resource id, not a colour value; an id that does not exist makes
        // getColor throw.
        footerView.setTextColor(footerView.getContext().getResources().getColor(colorResId));
    }

    @Override
    public void shakeFooter() {
        // Each call loads and starts the shake animation again, so repeated calls restart it.
        footerView.startAnimation(AnimationUtils.loadAnimation(footerView.getContext(), R.anim.shake_anim));
    }

    @Override
    public void setCardTimeLeft(UserDTO user, int seconds) {
        // Only a card whose state was already set keeps its seconds; for other users the timer
        // reaches only a page that is attached now.
        int[] state = cardStates.get(user.getId());
        if (state != null) {
            state[1] = seconds;
        }
        // findCell only looks at attached pages, so a page not built yet gets the value later from
        // cardStates.
        RadarUserCell cell = findCell(user);
        if (cell != null) {
            cell.setTimerText(seconds);
        }
    }

    @Override
    public void setCardStateToWaitingForResponse(UserDTO user, int requestTimeOut) {
        setCardState(user, CARD_WAITING, requestTimeOut);
    }

    @Override
    public void setCardStateToSendingRequest(UserDTO user, boolean cancelable) {
        setCardState(user, CARD_SENDING, 0);
    }

    @Override
    public void setCardStateRequestAccepted(UserDTO user) {
        setCardState(user, CARD_ACCEPTED, 0);
    }

    @Override
    public void setCardStateRequestTimedOut(UserDTO user, boolean anyLeft) {
        setCardState(user, CARD_TIMED_OUT, 0);
    }

    @Override
    public void setCardStateRequestRejected(UserDTO user) {
        setCardState(user, CARD_REJECTED, 0);
    }

    @Override
    public void setCardStateToSendingRequestFailed(UserDTO user) {
        setCardState(user, CARD_FAILED, 0);
    }

    private void setCardState(UserDTO user, int state, int seconds) {
        // Any earlier state for the user is replaced; states without a timer store 0 seconds.
        cardStates.put(user.getId(), new int[]{state, seconds});
        RadarUserCell cell = findCell(user);
        if (cell != null) {
            applyCardState(cell, state, seconds);
        }
        // Runs after every state change, so the request button follows the card's new state.
        updateActions();
    }

    private void applyCardState(RadarUserCell cell, int state, int seconds) {
        // An unknown state value leaves the cell as it is.
        if (state == CARD_SENDING) {
            cell.setStateToSendingRequest(true);
        } else if (state == CARD_WAITING) {
            cell.setStateToWaitingForResponse(seconds);
        } else if (state == CARD_FAILED) {
            cell.showRequestFailed();
        } else if (state == CARD_ACCEPTED) {
            cell.showAccepted();
        } else if (state == CARD_REJECTED) {
            cell.showRejected();
        } else if (state == CARD_TIMED_OUT) {
            cell.showNoResponse();
        }
    }

    private RadarUserCell findCell(UserDTO user) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Ids are compared with equals, as boxed objects, matching the Long keys of
            // cardStates; a cell whose user id is null would throw here.
            if (child instanceof RadarUserCell && ((RadarUserCell) child).getUser().getId().equals(user.getId())) {
                return (RadarUserCell) child;
            }
        }
        return null;
    }

    /**
     * A request can be sent from a card that has none yet, or whose sending failed.
     */
    private void updateActions() {
        // False for an empty list, and then both buttons are disabled.
        boolean hasCard = currentPage < users.size();
        int[] state = hasCard ? cardStates.get(users.get(currentPage).getId()) : null;
        // For example, CARD_WAITING or CARD_ACCEPTED disables the button, while CARD_FAILED
        // enables it again for a retry.
        requestButton.setEnabled(hasCard && (state == null || state[0] == CARD_FAILED));
        skipButton.setEnabled(hasCard);
    }

    @Override
    public void showChooseUsernameDialog() {
        // The single OK button has no listener and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString("RadarTitle", R.string.RadarTitle));
        builder.setMessage(LocaleController.getString("RadarChooseUsername", R.string.RadarChooseUsername));
        builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), null);
        showDialog(builder.create());
    }

    @Override
    public void showEnableGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString("RadarTitle", R.string.RadarTitle));
        builder.setMessage(LocaleController.getString("RadarEnableGps", R.string.RadarEnableGps));
        builder.setPositiveButton(LocaleController.getString("Open", R.string.Open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings; the dialog does not wait for the user to
                // come back.
                getParentActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
        showDialog(builder.create());
    }

    @Override
    public void showRequestPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(LocaleController.getString("RadarTitle", R.string.RadarTitle));
        builder.setMessage(LocaleController.getString("RadarLocationPermission", R.string.RadarLocationPermission));
        builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK goes straight on to the system permission prompt; Cancel only closes the
                // dialog.
                requestLocationPermission();
            }
        });
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
        showDialog(builder.create());
    }

    @Override
    public void requestLocationPermission() {
        // Runtime permission requests exist only from API 23, and the check also skips the request
        // when the fragment has no parent activity.
        if (Build.VERSION.SDK_INT >= 23 && getParentActivity() != null) {
            getParentActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void openUserChatPage(String username) {
        Bundle args = new Bundle();
        // Builds a public link from the username and opens it in a ChatActivity.
        args.putString("link", "https://telegram.me/" + username);
        presentFragment(new ChatActivity(args));
    }

    @Override
    public void startChat(String username) {
        // Starting a chat is the same action as opening the user's chat page.
        openUserChatPage(username);
    }

    private class UsersAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Reads users live, which is why every replacement of the list is followed by
            // notifyDataSetChanged.
            return users.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new cell is made for each page, with no recycling, so a stored state must be
            // applied again below.
            RadarUserCell cell = new RadarUserCell(container.getContext(), RadarActivity.this);
            UserDTO user = users.get(position);
            cell.setUser(user);
            int[] state = cardStates.get(user.getId());
            if (state != null) {
                // Restores the request state the presenter set while this page was not attached.
                applyCardState(cell, state[0], state[1]);
            }
            container.addView(cell);
            return cell;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is dropped; the card's state stays in cardStates for the next
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are made again for a new list
            return POSITION_NONE;
        }
    }
}
