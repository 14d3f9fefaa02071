/*
 * Operations a radar screen offers the object it is handed to through RadarPresenter.setView:
 * switching between before-search, searching and after-search layouts, terms, dialogs and footer,
 * filling the list of nearby users, moving each user's card through its request states, and
 * opening chats or permission requests. Only declarations are given here, so no call order is
 * fixed by this interface.
 */
package org.telegram.hojjat.ui.Modules.Radar;

import android.app.Activity;

import java.util.List;

import org.telegram.hojjat.DTOS.UserDTO;

public interface RadarView {
    void showTermsAndConditions(boolean show, boolean animated);

    void showChooseUsernameDialog();

    void showEnableGpsDialog();

    void showBeforeSearchLayout(boolean show);

    void showAfterSearchLayout(boolean show);

    void showSearchingLayout(boolean show);

    void setupNearbies(List<UserDTO> nearbies);

    Activity getParentActivity();

    void showFooter(boolean show);

    void setFooter(String text, int colorResId);

    void shakeFooter();

    void setCardTimeLeft(UserDTO user, int seconds);

    void setCardStateToWaitingForResponse(UserDTO user, int requestTimeOut);

    void setCardStateToSendingRequest(UserDTO user, boolean cancelable);

    void setCardStateRequestAccepted(UserDTO user);

    void setCardStateRequestTimedOut(UserDTO user, boolean anyLeft);

    void setCardStateRequestRejected(UserDTO user);

    void setCardStateToSendingRequestFailed(UserDTO user);

    void requestLocationPermission();

    void openUserChatPage(String username);

    void showRequestPermissionDialog();

    void enableSearchButton(boolean enabled);
}
