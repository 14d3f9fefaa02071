package org.telegram.hojjat.ui.Cells;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.teletalk.app.R;

import java.util.Calendar;

import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Footer row: icon, view count and date. It is pushed to the left in RTL and to the right
 * otherwise.
 */
public class MessageStatusView extends LinearLayout {

    ImageView iconView;
    TextView dateView;
    TextView viewsCountView;

    public MessageStatusView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity((LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        dateView = new TextView(getContext());
        dateView.setTextColor(getResources().getColor(R.color.gray));
        dateView.setTextSizeUnchanged(11);
        iconView = new ImageView(getContext());

        viewsCountView = new TextView(getContext());
        viewsCountView.setTextColor(getResources().getColor(R.color.gray));
        viewsCountView.setTextSizeUnchanged(11);

        addView(iconView, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(viewsCountView, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3, 0, 0, 0));
        addView(dateView, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
    }

    /**
     * The date arrives in seconds and is turned into milliseconds. The view count is clamped to at
     * least 1 and cast to int, so 0 shows as 1.
     */
    public void setData(long views, long date) {
        Log.d("MessageStatus", "setData() called with: views = [" + views + "], date = [" + date + "]");
        date *= 1000;
        String viewsCount = LocaleController.formatShortNumber((int) Math.max(1, views), null);
        viewsCountView.setText(viewsCount);
        // RTL locales use the locale's own formatters; others use formatDate.
        String dateText = LocaleController.isRTL ? formatFullDate(date) : formatDate(date);
        dateView.setText(dateText);
    }


    /**
     * Uses the device's default time zone. For example, 14 March 16:45 gives "14 Mar 16:45".
     */
    private String formatDate(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        StringBuilder sb = new StringBuilder();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        sb.append(day);
        sb.append(" ");
        int month = calendar.get(Calendar.MONTH);
        sb.append(MONTH_NAMES[month].substring(0, 3));
        sb.append(" ");
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        sb.append(hour);
        sb.append(":");
        int minute = calendar.get(Calendar.MINUTE);
        sb.append(minute < 10 ? "0" + minute : String.valueOf(minute));
        return sb.toString();
    }

    private String formatFullDate(long timeMs) {
        return LocaleController.getInstance().chatDate.format(timeMs) + " " + LocaleController.getInstance().formatterDay.format(timeMs);
    }

    private static final String[] MONTH_NAMES = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
}
