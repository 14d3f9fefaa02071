// Stand-in for the messenger core: its contacts controller (name formatting).
package org.telegram.messenger;

public class ContactsController {

    /**
     * First and last name joined by a space, leaving out an empty part.
     */
    public static String formatName(String firstName, String lastName) {
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        if (first.length() > 0 && last.length() > 0) {
            return first + " " + last;
        }
        return first.length() > 0 ? first : last;
    }
}
