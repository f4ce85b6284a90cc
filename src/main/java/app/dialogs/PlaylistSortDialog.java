/*
 * Lets the user pick one playlist sort order, stored as an index under a caller-supplied key in
 * the "Settings" preferences. The constructor reads the saved order and highlights its arrow. Each
 * of the four arrows swaps the icons and updates sortOrder in memory only. Clear and accept
 * persist the index, run the action and dismiss, while close dismisses without saving, so arrow
 * choices made before closing are lost.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import app.billing.PlaylistCatalog;

import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.R;

public class PlaylistSortDialog extends BaseDialog {

    private String prefsKey;
    private SharedPreferences prefs;
    /**
     * Holds the pending choice, which is written to preferences only by clear or accept.
     */
    private PlaylistCatalog.SortOrder sortOrder = PlaylistCatalog.SortOrder.playlistSortNone;

    public PlaylistSortDialog(Context context, final Runnable action, String key) {
        super(context, 2131558471);
        prefsKey = key;
        try {
            prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            setCancelable(true);
            View close = findViewById(2131361918);
            View clearBtn = findViewById(R.id.clear);
            View acceptBtn = findViewById(2131361926);

            final ImageView alSortUp = findViewById(R.id.alSortUp);
            final ImageView alSortDown = findViewById(R.id.alSortDown);
            final ImageView dateSortUp = findViewById(R.id.dateSortUp);
            final ImageView dateSortDown = findViewById(R.id.dateSortDown);

            // A missing key reads as index 0 before fromIndex converts it.
            sortOrder = PlaylistCatalog.SortOrder.fromIndex(prefs.getInt(prefsKey, 0));
            // Only the saved order's arrow is changed here, and the others keep the layout's
            // icons. For playlistSortNone nothing changes.
            switch (sortOrder) {
                case playlistSortNone:
                    break;
                case playlistSortAlphaAsc:
                    alSortUp.setImageResource(2131230802);
                    break;
                case playlistSortAlphaDesc:
                    alSortDown.setImageResource(2131230806);
                    break;
                case playlistSortDateAsc:
                    dateSortUp.setImageResource(2131230802);
                    break;
                case playlistSortDateDesc:
                    dateSortDown.setImageResource(2131230806);
                    break;
            }

            alSortUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each arrow handler resets all four icons, so one arrow shows its selected
                    // image. Up arrows switch between one pair of drawables and down arrows
                    // between another pair.
                    alSortUp.setImageResource(2131230802);
                    alSortDown.setImageResource(2131230805);

                    dateSortUp.setImageResource(2131230801);
                    dateSortDown.setImageResource(2131230805);

                    sortOrder = PlaylistCatalog.SortOrder.playlistSortAlphaAsc;
                }
            });

            alSortDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alSortUp.setImageResource(2131230801);
                    alSortDown.setImageResource(2131230806);

                    dateSortUp.setImageResource(2131230801);
                    dateSortDown.setImageResource(2131230805);

                    sortOrder = PlaylistCatalog.SortOrder.playlistSortAlphaDesc;
                }
            });

            dateSortUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dateSortUp.setImageResource(2131230802);
                    dateSortDown.setImageResource(2131230805);

                    alSortUp.setImageResource(2131230801);
                    alSortDown.setImageResource(2131230805);

                    sortOrder = PlaylistCatalog.SortOrder.playlistSortDateAsc;
                }
            });

            dateSortDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dateSortUp.setImageResource(2131230801);
                    dateSortDown.setImageResource(2131230806);

                    alSortUp.setImageResource(2131230801);
                    alSortDown.setImageResource(2131230805);

                    sortOrder = PlaylistCatalog.SortOrder.playlistSortDateDesc;
                }
            });

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear stores the index for playlistSortNone rather than only resetting the
                    // icons, then closes at once.
                    sortOrder = PlaylistCatalog.SortOrder.playlistSortNone;
                    prefs.edit().putInt(prefsKey, PlaylistCatalog.SortOrder.toIndex(sortOrder)).apply();
                    action.run();
                    PlaylistSortDialog.this.dismiss();
                }
            });

            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apply() writes to disk asynchronously, but SharedPreferences updates its
                    // in-memory values immediately, so the action can already read the new index.
                    prefs.edit().putInt(prefsKey, PlaylistCatalog.SortOrder.toIndex(sortOrder)).apply();
                    action.run();
                    PlaylistSortDialog.this.dismiss();
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the preferences write, discarding any arrow choice made in this
                    // session.
                    PlaylistSortDialog.this.dismiss();
                }
            });

            show();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }
}
