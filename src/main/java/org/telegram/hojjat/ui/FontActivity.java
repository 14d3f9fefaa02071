/*
 * Shows a settings list of nine font choices, each row labelled with a fixed display string and
 * previewed in its own typeface loaded from app assets. onFragmentCreate numbers the rows and sets
 * itemCount, which FontAdapter reads, so it must run before createView shows the list. Binding
 * stores a font key in each cell's tag, and the click listener reads it back. The click saves the
 * key and a matching font size, then offers an app restart. Typefaces go through loadTypeface,
 * which keeps a static cache shared by every instance.
 */
package org.telegram.hojjat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.teletalk.app.R;

import java.util.Hashtable;

import org.telegram.hojjat.OddgramPrefs;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.FontCell;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.LayoutHelper;

public class FontActivity extends BaseFragment {
    private RecyclerListView listView;
    private LinearLayoutManager layoutManager;
    private FontAdapter adapter;

    /**
     * Row positions are assigned once in onFragmentCreate by post-incrementing itemCount, so each
     * index equals the number of rows before it and itemCount ends as the total row count, 9.
     */
    int itemCount;
    int iranSans1Index;
    int iranSans2Index;
    int iranSans3Index;

    int telegramIndex;

    int dastnevisIndex;
    int yekanIndex;
    int afsanehIndex;
    int homaIndex;
    int morvaridIndex;
    /**
     * Static, so loaded typefaces outlive this fragment and are shared by every instance; keyed by
     * asset path, and Hashtable's methods are synchronized.
     */
    private static final Hashtable<String, Typeface> fontCache = new Hashtable<>();

    @Override
    public boolean onFragmentCreate() {
        itemCount = 0;

        iranSans1Index = itemCount++;
        iranSans2Index = itemCount++;
        iranSans3Index = itemCount++;

        telegramIndex = itemCount++;

        // Rows after telegram appear as yekan (4), dastnevis (5), afsaneh (6), morvarid (7), homa
        // (8), an order that differs from the field declarations; the adapter finds positions only
        // through these fields, so reordering these lines reorders the list.
        yekanIndex = itemCount++;
        dastnevisIndex = itemCount++;
        afsanehIndex = itemCount++;
        morvaridIndex = itemCount++;
        homaIndex = itemCount++;
        return super.onFragmentCreate();

    }

    @Override
    public String getName() {
        return "FontActivity";
    }

    @Override
    public View createView(final Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("Font", R.string.Font));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is handled as the back button; the fragment closes only when onBackPressed
                // returns true.
                if (id == -1 && FontActivity.this.onBackPressed()) {
                    FontActivity.this.finishFragment();
                }
            }
        });

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor("windowBackgroundGray"));


        adapter = new FontAdapter(context);

        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setGlowColor(Theme.getColor("avatar_backgroundActionBarBlue"));
        listView.setAdapter(adapter);
        frameLayout.addView(listView, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The tag is the font key set in onBindViewHolder, for example "YEKAN"; it is
                // lower-cased only for the event name, giving tt_settings_font_set_yekan, while
                // the stored key keeps its case.
                String fontType = view.getTag().toString();
                FontActivity.this.logEvent("tt_settings_font_set_" + fontType.toLowerCase());
                // commit() writes synchronously, so the chosen key is saved before the restart
                // offered below.
                OddgramPrefs.getInstance(context).edit().putString("TeleTalkFont", fontType).commit();
                int newFontSize = 16;
                // The initial 16 is always overwritten. Keys starting with IRAN_SANS get a size
                // two smaller than the rest: on a phone IRAN_SANS2 gives 14 and YEKAN gives 16, on
                // a tablet 16 and 18.
                if (fontType.startsWith("IRAN_SANS")) {
                    newFontSize = AndroidUtilities.isTablet() ? 16 : 14;
                } else {
                    newFontSize = AndroidUtilities.isTablet() ? 18 : 16;
                }
                SharedPreferences.Editor editor = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE).edit();
                editor.putInt("fons_size", newFontSize);
                // The size goes both to the in-memory controller and to the mainconfig preferences
                // under the key fons_size, which is committed synchronously on the next line.
                MessagesController.getInstance().fontSize = newFontSize;
                editor.commit();
                // Both preferences are already committed when this dialog appears; tapping OK only
                // triggers the restart.
                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                builder.setTitle(LocaleController.getString("ApplyFont", R.string.ApplyFont));
                builder.setMessage(LocaleController.getString("AppWillRestart", R.string.AppWillRestart));
                builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utilities.restartApp();
                    }
                });
                FontActivity.this.showDialog(builder.create(), false, false, null);
            }
        });
        return fragmentView;
    }

    /**
     * Every row uses a single view type, a FontCell; which font a row shows is decided only by its
     * position during binding.
     */
    private class FontAdapter extends RecyclerListView.SelectionAdapter {
        Context context;

        public FontAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            // Every index assigned in onFragmentCreate is clickable. Any other position, including
            // RecyclerView.NO_POSITION (-1), is not.
            if ((position == iranSans1Index || position == iranSans2Index || position == iranSans3Index || position == telegramIndex || position == dastnevisIndex || position == yekanIndex || position == afsanehIndex || position == homaIndex || position == morvaridIndex)) {
                return true;
            }
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = new FontCell(context);
            view.setBackgroundColor(Theme.getColor("windowBackgroundWhite"));
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            return new FontViewHolder(view);
        }

        /**
         * The first two keys are tested by standalone ifs and the rest by an else-if chain; since
         * every index is distinct, at most one branch matches. Each branch sets the visible name,
         * the tag read back by the click listener, and the preview typeface, which is null if the
         * asset fails to load.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            FontCell cell = (FontCell) viewHolder.itemView;
            if (i == iranSans1Index) {
                cell.setText(getFontDisplayName("IRAN_SANS1"), true);
                cell.setTag("IRAN_SANS1");
                cell.setTypeface(loadTypeface("fonts/IRAN-Sans-Light.ttf"));
            }
            if (i == iranSans2Index) {
                cell.setText(getFontDisplayName("IRAN_SANS2"), true);
                cell.setTag("IRAN_SANS2");
                cell.setTypeface(loadTypeface("fonts/IRAN-Sans.ttf"));
            }

            if (i == iranSans3Index) {
                cell.setText(getFontDisplayName("IRAN_SANS3"), true);
                cell.setTag("IRAN_SANS3");
                cell.setTypeface(loadTypeface("fonts/IRAN-Sans-Bold.ttf"));
            } else if (i == telegramIndex) {
                cell.setText(getFontDisplayName("TELEGRAM"), true);
                cell.setTag("TELEGRAM");
                cell.setTypeface(loadTypeface("fonts/rmedium.ttf"));
            } else if (i == dastnevisIndex) {
                cell.setText(getFontDisplayName("DASTNEVIS"), true);
                cell.setTag("DASTNEVIS");
                cell.setTypeface(loadTypeface("fonts/Dastnevis.ttf"));

            } else if (i == yekanIndex) {
                cell.setText(getFontDisplayName("YEKAN"), true);
                cell.setTag("YEKAN");
                cell.setTypeface(loadTypeface("fonts/yekan.ttf"));

            } else if (i == afsanehIndex) {
                cell.setText(getFontDisplayName("AFSANEH"), true);
                cell.setTag("AFSANEH");
                cell.setTypeface(loadTypeface("fonts/Afsaneh.ttf"));

            } else if (i == homaIndex) {
                cell.setText(getFontDisplayName("HOMA"), true);
                cell.setTag("HOMA");
                cell.setTypeface(loadTypeface("fonts/homa.ttf"));

            } else if (i == morvaridIndex) {
                cell.setText(getFontDisplayName("MORVARID"), true);
                cell.setTag("MORVARID");
                cell.setTypeface(loadTypeface("fonts/Morvarid.ttf"));

            }
        }

        /**
         * Returns the count left by onFragmentCreate, 9 once it has run.
         */
        @Override
        public int getItemCount() {
            return itemCount;
        }

        private class FontViewHolder extends RecyclerView.ViewHolder {


            public FontViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

    /**
     * After a successful load, later calls for the same path return the cached instance. A failed
     * load logs the exception, returns null and caches nothing, so the next call for that path
     * tries the asset again.
     */
    private Typeface loadTypeface(final String assetPath) {
        if (!fontCache.containsKey(assetPath)) {
            try {
                Typeface t = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                fontCache.put(assetPath, t);
            } catch (Exception e) {
                FileLog.e("Typefaces", e);
                return null;
            }
        }
        return fontCache.get(assetPath);
    }

    /**
     * Maps a font key, as stored in the cell tags and under TeleTalkFont, to a fixed display
     * string; it is static and uses no instance state.
     */
    public static String getFontDisplayName(String font) {
        switch (font) {
            case "IRAN_SANS1":
                return "\u0627\u06cc\u0631\u0627\u0646 \u0633\u0646\u0633";
            case "IRAN_SANS2":
                return "\u0627\u06cc\u0631\u0627\u0646 \u0633\u0646\u0633 \u062a\u06cc\u0631\u0647";
            case "IRAN_SANS3":
                return "\u0627\u06cc\u0631\u0627\u0646 \u0633\u0646\u0633 \u062e\u06cc\u0644\u06cc \u062a\u06cc\u0631\u0647";

            case "TELEGRAM":
                return "\u062a\u0644\u06af\u0631\u0627\u0645";

            case "DASTNEVIS":
                return "\u062f\u0633\u062a\u0646\u0648\u06cc\u0633";

            case "YEKAN":
                return "\u06cc\u06a9\u0627\u0646";

            case "AFSANEH":
                return "\u0627\u0641\u0633\u0627\u0646\u0647";
            case "HOMA":
                return "\u0647\u0645\u0627";
            case "MORVARID":
                return "\u0645\u0631\u0648\u0627\u0631\u06cc\u062f";


            // Any key not listed above gets the same string as IRAN_SANS1; a null key never gets
            // here, because a switch on a null String throws NullPointerException.
            default:
                return "\u0627\u06cc\u0631\u0627\u0646 \u0633\u0646\u0633";
        }
    }
}
