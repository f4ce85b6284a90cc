/*
 * Shows an agreement screen with a title and an HTML page in a WebView, each taken from intent
 * extras or from defaults, and keeps the shared music service bound while the screen is visible.
 * onCreate builds the Intent and ServiceConnection through bindMusicService. onStart binds with
 * them and onStop unbinds, so bindMusicService must run before onStart. The backPressed flag lets
 * onStop tell a deliberate exit apart from the app going to the background, and music is paused
 * only in the second case.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import billing.SoundPreferences;
import app.support.AppUtils;
import app.support.BaseActivity;

import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.MusicService;

public class AgreementActivity extends BaseActivity {

    /**
     * Stays null until onServiceConnected delivers the service, so each use checks for null first.
     */
    MusicService musicService;
    ServiceConnection serviceConnection;
    Intent serviceIntent;
    /**
     * Set to true by onServiceConnected and back to false by onServiceDisconnected.
     */
    boolean musicConnected = false;
    /**
     * Set by both exit paths before finish(), so onStop can skip pausing music when the user
     * leaves on purpose.
     */
    boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Mutes the system sound stream while the page opens; any exception here is swallowed so
        // the page still loads.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        } catch (Exception e) {
        }

        // Set title
        TextView titleView = findViewById(R.id.title);
        // A null or empty title extra falls back to the string resource.
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title))
            title = getString(R.string.title_agreement);
        titleView.setText(title);

        // Load html
        WebView webView = findViewById(R.id.web_view);
        // Makes the page background fully transparent so the layout behind it shows through.
        webView.setBackgroundColor(0x00000000);
        // An explicit url extra wins; otherwise the bundled asset is picked by the language code
        // from AppUtils.getLanguage, so "de" loads agreement_de.html and any code not listed loads
        // the English file.
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            switch (AppUtils.getLanguage(this)) {
                case "ru":
                    url = "file:///android_asset/agreement_ru.html";
                    break;
                case "de":
                    url = "file:///android_asset/agreement_de.html";
                    break;
                case "es":
                    url = "file:///android_asset/agreement_es.html";
                    break;
                default:
                    url = "file:///android_asset/agreement_en.html";
                    break;
            }
        }
        webView.loadUrl(url);

        // This only creates the connection objects; the binding itself happens in onStart, which
        // runs after onCreate.
        bindMusicService();
    }

    /**
     * Creates the intent and connection that onStart and onStop use; on connect it takes the
     * service from the LocalBinder and resumes music only when SoundPreferences reports music as
     * on.
     */
    public void bindMusicService() {
        try {
            serviceIntent = new Intent(this, MusicService.class);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    musicService = ((MusicService.LocalBinder) binder).getService();
                    if (SoundPreferences.isMusicOn(AgreementActivity.this))
                        musicService.resumeMusic();
                    musicConnected = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.e("MB", "PLActivity onServiceDisconnected");
                    musicConnected = false;
                }
            };
        } catch (Throwable t) { }
    }

    /**
     * Plays the click sound only if the service has already connected.
     */
    public void backButton(View view) {
        if (musicService != null) musicService.playSound();
        backPressed = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        finish();
    }

    /**
     * Stops the music service when the activity is destroyed; it was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceIntent != null)
            stopService(serviceIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds each time the screen becomes visible and creates the service if needed, using the
        // intent and connection built in onCreate.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Music is paused only when the screen stops without a back action, for example when Home
        // is pressed; after a back press the music is left as it is.
        if (!backPressed) {
            if (musicService != null) musicService.pauseAll();
        }
        // Unbinds in every case, matching the bind in onStart.
        if (serviceConnection != null)
            unbindService(serviceConnection);
    }
}
