/*
 * Stores a flirt between two users and its countdown, and maps it to and from a radar_flirts row.
 * Ids and status come from push data or a FlirtDTO. time, isOut and the two UserDTOs are transient
 * and set locally. persist and fromCursor share one seven-column order, and status is stored by
 * ordinal.
 */
package org.telegram.hojjat.DTOS.push;

import android.util.Log;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.hojjat.DTOS.FlirtDTO;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesStorage;

public class FlirtDataDTO {
    private static final String TAG = "FlirtDataDTO";
    private Long flirtId;
    private Long flirteeId;
    private Long flirterId;
    private FlirtStatus status;
    private Integer ttl;
    /**
     * Start time in milliseconds, compared against System.currentTimeMillis in getTimeLeft.
     */
    public transient Long time;
    public transient boolean isOut;
    private transient UserDTO flirterUser, flirteeUser;

    public Long getFlirtId() {
        // Unset ids read as -1, so persist binds -1 rather than failing.
        return flirtId != null ? flirtId : -1;
    }

    public void setFlirtId(Long flirtId) {
        this.flirtId = flirtId;
    }

    public Long getFlirteeId() {
        return flirteeId != null ? flirteeId : -1;
    }

    public void setFlirteeId(Long flirteeId) {
        this.flirteeId = flirteeId;
    }

    public Long getFlirterId() {
        return flirterId != null ? flirterId : -1;
    }

    public void setFlirteeUser(UserDTO flirteeUser) {
        this.flirteeUser = flirteeUser;
    }

    public UserDTO getFlirteeUser() {
        return flirteeUser;
    }

    public void setFlirterId(Long flirterId) {
        this.flirterId = flirterId;
    }

    public FlirtStatus getStatus() {
        // A missing status reads as expired.
        return status != null ? status : FlirtStatus.expired;
    }

    public void setStatus(FlirtStatus status) {
        this.status = status;
    }

    /**
     * Subtracts the whole seconds elapsed since time from ttl. With ttl 60 and time 20 s ago, the
     * result is 40. Anything outside 1..ttl becomes 0, whether the time has run out or time lies
     * in the future. Both ttl and time must be non-null, or unboxing throws.
     */
    public int getTimeLeft() {
        int timeLeft = ttl - (int) ((System.currentTimeMillis() - time) / 1000);
        return timeLeft > 0 && timeLeft <= ttl ? timeLeft : 0;
    }

    public Integer getTtl() {
        return ttl != null ? ttl : 0;
    }

    @Override
    public String toString() {
        return "FlirtDataDTO{" +
                "flirtId=" + flirtId +
                ", flirteeId=" + flirteeId +
                ", flirterId=" + flirterId +
                ", status=" + status +
                ", ttl=" + ttl +
                ", time=" + time +
                ", isOut=" + isOut +
                ", flirterUser=" + flirterUser +
                ", flirteeUser=" + flirteeUser +
                '}';
    }

    public UserDTO getFlirterUser() {
        return flirterUser;
    }

    public void setFlirterUser(UserDTO flirterUser) {
        this.flirterUser = flirterUser;
    }

    /**
     * Queues a REPLACE of the row on the storage thread. Status is written as its ordinal, so
     * reordering FlirtStatus constants would change the meaning of stored rows. time is unboxed by
     * bindLong and must be set. isOut is stored as 1 or 0.
     */
    public void persist() {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLitePreparedStatement state = MessagesStorage.getInstance().getDatabase().executeFast("REPLACE INTO radar_flirts VALUES(?, ?, ?, ?, ?, ?, ?)");
                    state.bindLong(1, getFlirtId());
                    state.bindLong(2, getFlirteeId());
                    state.bindLong(3, getFlirterId());
                    state.bindInteger(4, getStatus().ordinal());
                    state.bindInteger(5, getTtl());
                    state.bindLong(6, time);
                    state.bindInteger(7, isOut ? 1 : 0);
                    state.step();
                    state.dispose();
                    Log.d("RadarPresenterImpl", "flirtd persisted");
                } catch (SQLiteException e) {
                    FileLog.e("RadarPresenterImpl", e);
                }
            }
        });
    }

    /**
     * Rebuilds the object from persist's column order. A stored status ordinal outside
     * FlirtStatus.values() throws an array index exception, which the SQLiteException catch does
     * not handle. flirterUser and flirteeUser stay null.
     */
    public static FlirtDataDTO fromCursor(SQLiteCursor cursor) {
        FlirtDataDTO flirtDataDTO = new FlirtDataDTO();
        try {
            flirtDataDTO.flirtId = cursor.longValue(0);
            flirtDataDTO.flirteeId = cursor.longValue(1);
            flirtDataDTO.flirterId = cursor.longValue(2);
            flirtDataDTO.status = FlirtStatus.values()[cursor.intValue(3)];
            flirtDataDTO.ttl = cursor.intValue(4);
            flirtDataDTO.time = cursor.longValue(5);
            flirtDataDTO.isOut = cursor.intValue(6) != 0;
        } catch (SQLiteException e) {
            FileLog.e("RadarPresenterImpl", e);
            flirtDataDTO = null;
        }
        return flirtDataDTO;
    }

    /**
     * Copies a FlirtDTO, marks the result outgoing and attaches only the flirtee user. valueOf
     * needs an exact constant name: null or unknown text throws. ttl passes through
     * FlirtDTO.getTtl, so 0 becomes 60.
     */
    public static FlirtDataDTO fromFlirtDto(FlirtDTO flirtDTO,UserDTO flirteeUser) {
        FlirtDataDTO data = new FlirtDataDTO();
        data.flirtId = flirtDTO.getId();
        data.flirteeId = flirtDTO.getFlirteeId();
        data.flirterId = flirtDTO.getFlirterId();
        data.status = FlirtStatus.valueOf(flirtDTO.getStatus());
        data.ttl = flirtDTO.getTtl();
        data.time = flirtDTO.getTime();
        data.isOut = true;
        data.flirteeUser=flirteeUser;
        return data;
    }
}
