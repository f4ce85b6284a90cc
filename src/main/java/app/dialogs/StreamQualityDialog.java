/*
 * Edits two video quality settings, online and offline, stored as indices 0–3 in the "Settings"
 * preferences, using one shared set of four radio buttons. The two labels switch selectedMode, and
 * refreshSelection rechecks the buttons from the stored value for the active mode and dims the
 * other label. Each radio click saves immediately through saveQuality. On dismissal, the values
 * read at construction are compared with the stored ones, and each changed setting is reported as
 * an event through PaymentManager.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.billing.PaymentManager;

import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.R;

public class StreamQualityDialog extends BaseDialog implements View.OnClickListener {
    private SharedPreferences prefs;
    private RadioButton radioAuto, radioLow, radioMedium, radioHigh;
    private TextView onlineLabel, offlineLabel;
    private ImageView qualityIcon;
    /**
     * The dialog opens in offline mode (0).
     */
    private int selectedMode;   // 0 - offline settings, 1 - online settings

    public StreamQualityDialog(Context context) {
        super(context, 2131558472);
        try {
            prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            selectedMode = 0;
            // These values are captured before any edit so the dismiss listener can tell whether
            // either setting changed.
            final int onlineQuality = prefs.getInt("video_quality_online", 0);
            final int offlineQuality = prefs.getInt("video_quality_offline", 0);
            setCancelable(true);
            View close = findViewById(R.id.close);
            radioAuto = findViewById(R.id.radioAuto);
            radioLow = findViewById(R.id.radioLow);
            radioMedium = findViewById(R.id.radioMedium);
            radioHigh = findViewById(R.id.radioHigh);
            qualityIcon = findViewById(R.id.streamQuality);

            radioAuto.setOnClickListener(this);
            radioLow.setOnClickListener(this);
            radioMedium.setOnClickListener(this);
            radioHigh.setOnClickListener(this);

            onlineLabel = findViewById(R.id.sqOnline);
            offlineLabel = findViewById(R.id.sqOffline);

            onlineLabel.setOnClickListener(this);
            offlineLabel.setOnClickListener(this);

            // The labels and radio buttons must be bound before this call, since refreshSelection
            // uses all of them.
            refreshSelection();

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StreamQualityDialog.this.dismiss();
                }
            });

            show();

            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    final int newOnlineQuality = prefs.getInt("video_quality_online", 0);
                    final int newOfflineQuality = prefs.getInt("video_quality_offline", 0);

                    // Only a net change is reported, so a value changed and then set back reports
                    // nothing. Values other than 1–3 fall to the default branch and report auto
                    // quality.
                    if (onlineQuality != newOnlineQuality) {
                        switch (newOnlineQuality) {
                            default:
                                PaymentManager.reportEventWithPairs("StreamQuality", "Quality", "stream_quality_auto");
                                break;
                            case 1:
                                PaymentManager.reportEventWithPairs("StreamQuality", "Quality", "stream_quality_low");
                                break;
                            case 2:
                                PaymentManager.reportEventWithPairs("StreamQuality", "Quality", "stream_quality_medium");
                                break;
                            case 3:
                                PaymentManager.reportEventWithPairs("StreamQuality", "Quality", "stream_quality_high");
                                break;
                        }
                    }
                    if (offlineQuality != newOfflineQuality) {
                        switch (newOfflineQuality) {
                            default:
                                PaymentManager.reportEventWithPairs("DownloadQuality", "Quality", "download_quality_auto");
                                break;
                            case 1:
                                PaymentManager.reportEventWithPairs("DownloadQuality", "Quality", "download_quality_low");
                                break;
                            case 2:
                                PaymentManager.reportEventWithPairs("DownloadQuality", "Quality", "download_quality_medium");
                                break;
                            case 3:
                                PaymentManager.reportEventWithPairs("DownloadQuality", "Quality", "download_quality_high");
                                break;
                        }
                    }
                }
            });
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    /**
     * Writes to the key for the current mode, then redraws so the radio state matches what was
     * stored.
     */
    private void saveQuality(int qualityIndex) {
        if (selectedMode == 0)
            prefs.edit().putInt("video_quality_offline", qualityIndex).apply();
        else
            prefs.edit().putInt("video_quality_online", qualityIndex).apply();
        refreshSelection();
    }

    private void refreshSelection() {
        RadioButton[] btns = new RadioButton[] { radioAuto, radioLow, radioMedium, radioHigh };
        final int index;

        if (selectedMode == 0) {
            index = prefs.getInt("video_quality_offline", 0);
            // The 0x40 alpha dims the inactive label to about a quarter opacity, while the active
            // label is opaque white.
            onlineLabel.setTextColor(0x40FFFFFF);
            offlineLabel.setTextColor(0xFFFFFFFF);
        }
        else {
            index = prefs.getInt("video_quality_online", 0);
            onlineLabel.setTextColor(0xFFFFFFFF);
            offlineLabel.setTextColor(0x40FFFFFF);
        }
        int setIndex = index;
        // An out-of-range stored value such as 7 or -1 is displayed as Auto (index 0), and the
        // preference is not rewritten.
        if (index < 0 || index > 3)
            setIndex = 0;
        for(int a = 0; a < 4; a++) {
            // Leaves one button checked and clears the other three.
            btns[a].setChecked(a == setIndex);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radioAuto:
                saveQuality(0);
                break;

            case R.id.radioLow:
                saveQuality(1);
                break;

            case R.id.radioMedium:
                saveQuality(2);
                break;

            case R.id.radioHigh:
                saveQuality(3);
                break;

            // Label clicks change which setting the radios edit and swap the icon, without writing
            // any preference.
            case R.id.sqOnline:
                qualityIcon.setImageResource(2131231071);
                selectedMode = 1;
                refreshSelection();
                break;

            case R.id.sqOffline:
                qualityIcon.setImageResource(2131231070);
                selectedMode = 0;
                refreshSelection();
                break;
        }
    }
}
