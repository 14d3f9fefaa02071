/*
 * Builds a UserInfoCell for a user that Gson parses from JSON, and checks the name text. It then
 * checks that a tap on the row and a tap on its action icon each reach their own delegate
 * callback, in that order, with the bound user.
 */
package org.telegram.hojjat.ui.Cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.hojjat.DTOS.UserDTO;

/**
 * A user's row: its name, and taps on the row and on its message icon reaching the delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoCellTest {

    @Test
    public void theRowAndItsMessageIconReportTheirTaps() {
        // Gson reads the unquoted field names and single-quoted values leniently.
        UserDTO reza = new Gson().fromJson("{id: 2, username: 'reza', firstname: 'Reza', lastname: 'Karimi'}", UserDTO.class);
        // Records each callback with the username it received, in call order.
        List<String> taps = new ArrayList<>();
        UserInfoCell cell = new UserInfoCell(RuntimeEnvironment.getApplication());
        cell.setDelegate(new UserInfoCell.UserInfoCellDelegate() {
            public void userItemClicked(UserDTO user) {
                taps.add("row " + user.getUsername());
            }

            public void textIconClicked(UserDTO user) {
                taps.add("icon " + user.getUsername());
            }
        });
        cell.setUser(reza);
        assertEquals("Reza Karimi", cell.bodyView.getText().toString());
        assertSame(cell, cell.actionIcon.getParent()); // shown in the row
        cell.performClick();
        cell.actionIcon.performClick();
        // Exactly one row tap and then one icon tap; an icon tap that also triggered the row
        // callback would add a third entry.
        assertEquals("[row reza, icon reza]", taps.toString());
    }
}
