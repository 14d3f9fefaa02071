package org.telegram.hojjat.ui.Cells;

import android.content.Context;

/**
 * Info area used by TrendMessageCell, with the base layout unchanged.
 */
public class MessageInfoCell extends BaseInfoCell {

    public MessageInfoCell(Context context) {
        super(context);
    }
}
