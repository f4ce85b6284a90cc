/*
 * Builds one tappable text row per game from GameCatalog's current list and shows the dialog from
 * the constructor. The list is read only at creation, so games loaded later appear in the next
 * dialog.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.billing.GameCatalog;
import ru.dalrira.KapukiKanuki.R;

/**
 * The maker's other apps (GameCatalog); a tap opens the app's store page.
 */
public class AppPromoDialog extends BaseDialog {

    public AppPromoDialog(Context context) {
        super(context, R.layout.dialog_app_promo);
        LinearLayout list = findViewById(R.id.appList);
        for (JSONObject game : GameCatalog.getGames()) {
            TextView row = new TextView(context);
            row.setText(game.optString("name"));
            row.setTextSize(20);
            row.setPadding(16, 16, 16, 16);
            // Captured for each row, so each tap opens that row's own game page.
            String pkg = game.optString("package");
            row.setOnClickListener(v -> context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))));
            list.addView(row);
        }
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        show();
    }
}
