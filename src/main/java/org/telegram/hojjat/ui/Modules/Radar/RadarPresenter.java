/*
 * Contract for driving the radar screen: it takes its view, then handles terms acceptance, nearby
 * search, gap requests and card skipping.
 */
package org.telegram.hojjat.ui.Modules.Radar;

import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.UserDTO;

public interface RadarPresenter {
    void setView(RadarView view);

    void resume();

    void acceptTerms(boolean accepted);

    void searchForNearbyPeople();

    void sendGapRequest(UserDTO user);

    void updateInGap(Long flirtId, FlirtStatus status);

    void skipCard();
}
