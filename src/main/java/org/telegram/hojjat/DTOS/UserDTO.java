/*
 * Stores a user's profile and location and maps it to and from a row of the teletalk_users table.
 * The getters turn null, and for the name fields the literal text "null", into "" or 0, and
 * persist binds through those getters. As a result, stored rows hold normalized values. persist
 * and fromCursor share one column order, ids first and coordinates last, so the two must change
 * together.
 */
package org.telegram.hojjat.DTOS;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesStorage;

public class UserDTO {
    private static final String TAG = "UserDTO";
    private Long id;
    private String username;
    private String picture;
    private String phone;
    private String telegramId;
    private String firstname, lastname;
    private Double latitude, longitude;

    public UserDTO(){

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        // The four-letter text "null" counts as missing, as with firstname and lastname.
        return username == null||username.equals("null") ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPicture() {
        return picture != null ? picture : "";
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPhone() {
        return phone != null ? phone : "";
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirstname() {
        return firstname == null||firstname.equals("null") ? "" : firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname == null||lastname.equals("null") ? "" : lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public Double getLatitude() {
        // Latitude and longitude default to 0 when unset.
        return latitude != null ? latitude : 0;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude != null ? longitude : 0;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getTelegramId() {
        return telegramId != null ? telegramId : "";
    }

    public void setTelegramId(String telegramId) {
        this.telegramId = telegramId;
    }

    @Override
    public String toString() {
        return "UserDTO{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", picture='" + picture + '\'' +
                ", phone='" + phone + '\'' +
                ", telegramId='" + telegramId + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    /**
     * Runs the write on MessagesStorage's storage queue, so it returns before the row is written.
     * REPLACE INTO overwrites any row with the same key. id must be set: getId() is unboxed by
     * bindLong, and a null would throw a NullPointerException, which the SQLiteException catch
     * does not handle.
     */
    public void persist() {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nine placeholders, bound in the column order that fromCursor reads with
                    // indices 0 to 8.
                    SQLitePreparedStatement state = MessagesStorage.getInstance().getDatabase().executeFast("REPLACE INTO teletalk_users VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    state.bindLong(1, getId());
                    state.bindString(2, getUsername());
                    state.bindString(3, getPicture());
                    state.bindString(4, getPhone());
                    state.bindString(5, getTelegramId());
                    state.bindString(6, getFirstname());
                    state.bindString(7, getLastname());
                    state.bindDouble(8, getLatitude());
                    state.bindDouble(9, getLongitude());
                    // step runs the statement, and dispose then frees it. If a bind or step
                    // throws, dispose is skipped.
                    state.step();
                    state.dispose();
                } catch (SQLiteException e) {
                    FileLog.e("RadarPresenterImpl", e);
                }
            }
        });
    }

    /**
     * Reads the current row in persist's column order and sets the fields directly, bypassing the
     * getters. Any SQLiteException returns null instead of a partly filled object.
     */
    public static UserDTO fromCursor(SQLiteCursor cursor) {
        UserDTO userDTO = new UserDTO();
        try{
            userDTO.id = cursor.longValue(0);
            userDTO.username = cursor.stringValue(1);
            userDTO.picture = cursor.stringValue(2);
            userDTO.phone = cursor.stringValue(3);
            userDTO.telegramId = cursor.stringValue(4);
            userDTO.firstname = cursor.stringValue(5);
            userDTO.lastname = cursor.stringValue(6);
            userDTO.latitude = cursor.doubleValue(7);
            userDTO.longitude = cursor.doubleValue(8);
        }catch (SQLiteException e){
            FileLog.e("RadarPresenterImpl", e);
            userDTO = null;
        }
        return userDTO;
    }
}
