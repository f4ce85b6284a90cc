/*
 * Runs the launch screen. It sets up the storage folders and image loader and plays the intro
 * media, while a background thread loads the playlist catalog and retries until it succeeds. Two
 * chains meet in startMainActivity. The data chain sets readyToStart. The intro chain runs the
 * language check, consent and age gate, clearing introPlaying and ageDialogPending. Both chains
 * call startMainActivity when they finish, and MainActivity opens only once all conditions hold,
 * so either may finish first. Most of these flags are changed while holding lock.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import app.billing.GameCatalog;
import app.billing.PaymentManager;
import app.billing.PlaylistManager;
import app.dialogs.ConfirmDialog;
import app.dialogs.ConsentDialog;
import app.dialogs.LanguageDialog;
import app.support.AppUtils;
import app.support.BaseActivity;

import network.JsonRequest;

import java.io.File;

import ru.dalrira.KapukiKanuki.KKApplication;
import com.jakewharton.processphoenix.ProcessPhoenix;
import ru.dalrira.KapukiKanuki.R;

public class SplashActivity extends BaseActivity {

    /**
     * Public static paths filled in by onCreate before anything in this class reads them.
     */
    public static String rootPath = "";
    public static String videoPath = "";
    public static String bookPath = "";

    public static boolean splashVisible = true;

    /**
     * Guards the start flags so the load callback and the UI-thread chains agree on them around
     * startMainActivity.
     */
    private final Object lock = new Object();

    private boolean introPlaying = true;
    private boolean loadingInProgress = false;
    private boolean readyToStart = false;
    private boolean dialogShowing = false;
    /**
     * Stays true until the age gate is passed or skipped; it blocks startMainActivity.
     */
    private boolean ageDialogPending = true;

    private MediaPlayer player;

    /**
     * Deletes leftover .tmp files in both content folders, skipped without storage write access;
     * needs videoPath and bookPath already set.
     */
    private void cleanTempFiles() {
        if (!AppUtils.canWriteStorage(this)) {
            return;
        }

        File vDir = new File(videoPath);
        AppUtils.deleteFilesWithSuffix(vDir, ".tmp");

        vDir = new File(bookPath);
        AppUtils.deleteFilesWithSuffix(vDir, ".tmp");
    }

    private void waitForData() {
        // The check and set under lock keep the polling thread, the retry thread and the retry
        // dialog from starting two loads at once.
        synchronized (lock) {
            if (loadingInProgress || readyToStart || isFinishing()) {
                return;
            }
            loadingInProgress = true;
        }

        final Context context = this;
        PlaylistManager pm = PlaylistManager.getInstance();
        pm.load(this, (success, result) -> {
            int videosCount = AppUtils.countFiles(new File(videoPath));
            int booksCount = AppUtils.countFiles(new File(bookPath));
            boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);

            // Offline with saved content still starts from local files; no network, 0 videos and 2
            // books counts as ready.
            if (!isNetworkAvailable && (videosCount + booksCount) > 0) {
                // Offline mode
                synchronized (lock) {
                    readyToStart = true;
                    startMainActivity();
                }
            } else if (!isNetworkAvailable || !success || PlaylistManager.getInstance().getCatalog() == null || PlaylistManager.getInstance().getCatalog().getPlaylists() == null) {
                if (!dialogShowing) {
                    try {
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog's action dismisses it and starts a new load; its
                                // dismiss listener clears dialogShowing, so the polling thread in
                                // onCreate resumes calling waitForData.
                                currentDialog = new ConfirmDialog(SplashActivity.this, () -> {
                                    try {
                                        if (!SplashActivity.this.isFinishing()) {
                                            currentDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                    waitForData();
                                });
                                currentDialog.setOnDismissListener(dialog -> dialogShowing = false);
                                if (!SplashActivity.this.isFinishing()) {
                                    try {
                                        currentDialog.show();
                                        dialogShowing = true;
                                    } catch (Throwable err) {
                                        AppUtils.logError(err);
                                    }
                                }
                            }
                        });
                    } catch (Throwable err) {
                        AppUtils.logError(err);
                    }
                    // This thread also checks the network every second and retries as soon as it
                    // returns, without waiting for the dialog.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (!AppUtils.isNetworkAvailable(context) && !isFinishing()) {
                                    Thread.sleep(1000);
                                }
                                waitForData();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                synchronized (lock) {
                    readyToStart = true;
                    startMainActivity();
                }
            }

            // Cleared after every outcome so the next waitForData call can start a new load.
            synchronized (lock) {
                loadingInProgress = false;
            }
        });
    }

    private void startMainActivity() {
        // Returns without effect until the age gate is done, the intro has ended and the activity
        // is still alive; callers set readyToStart first, and the later chain calls again.
        if (ageDialogPending || isFinishing()) {
            return;
        }
        if (introPlaying) {
            return;
        }

        MainActivity.resetStartupStep();
        // The splash finishes first. The new activity starts from the application context, which
        // needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK drops older activities in the task.
        finish();

        Context context = getApplicationContext();
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Uri data = getIntent().getData();
        // A playlist_id query parameter in the launch URI takes precedence; the extra is read only
        // when the URI gives none or an empty value, and the index is passed on only when
        // parseIndex does not return -1.
        String playlistId = null;
        if (data != null) {
            playlistId = data.getQueryParameter("playlist_id");
        }
        if (TextUtils.isEmpty(playlistId)) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                playlistId = extras.getString("playlist_id", null);
            }
        }
        if (!TextUtils.isEmpty(playlistId)) {
            int index = AppUtils.parseIndex(playlistId);
            if (index != -1) {
                myIntent.putExtra("playlist_index", index);
            }
        }
        context.startActivity(myIntent);
    }

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = this;

        // Set root path
        if (AppUtils.useExternalStorage() && getExternalFilesDir(null) != null) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.path_root);
            videoPath = getExternalFilesDir(null).getPath() + "/video";
            File vDir = new File(videoPath);
            vDir.mkdir();
            bookPath = getExternalFilesDir(null).getPath() + "/book";
            vDir = new File(bookPath);
            vDir.mkdir();
        } else {
            rootPath = getFilesDir().getAbsolutePath() + context.getString(R.string.path_root);
            videoPath = getFilesDir().getAbsolutePath() + "/video";
            File vDir = new File(videoPath);
            vDir.mkdir();
            bookPath = getFilesDir().getAbsolutePath() + "/book";
            vDir = new File(bookPath);
            vDir.mkdir();
        }

        // Must run after the paths above are set.
        cleanTempFiles();

        AppUtils.setupWindow(this);

        int maxWidth = AppUtils.getMaxImageWidth();
        int maxHeight = AppUtils.getMaxImageHeight();

        // Caps cached image sizes at the app's maximum image dimensions, with 3 loader threads and
        // a 4 MiB LRU memory cache.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheExtraOptions(maxWidth, maxHeight, null)
                .memoryCacheExtraOptions(maxWidth, maxHeight)
                .threadPoolSize(3)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(4 * 1024 * 1024))
                .build();

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

        introPlaying = true;

        // Inits PaymentManager, then retries loading every 3 seconds while no retry dialog is up.
        // It stops once readyToStart is set or the splash is left, and then clears splashVisible.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PaymentManager.init(SplashActivity.this);
                    while (!readyToStart && !isFinishing()) {
                        if (!dialogShowing) {
                            waitForData();
                        }
                        // Checked again right after the call, so the loop ends without another
                        // 3-second sleep once data is ready.
                        if (readyToStart) {
                            break;
                        }
                        Thread.sleep(3000);
                    }
                    splashVisible = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        GameCatalog.loadGames(this);

        // MediaPlayer for Intro
        player = MediaPlayer.create(this, R.raw.intro);
        player.setOnCompletionListener(completionListener);
        player.start();

        PaymentManager.reportEvent("splash_activity_created");
    }

    @Override
    protected void onDestroy() {
        // Close dialog
        if (currentDialog != null) {
            // Dismissing here keeps the dialog window from outliving the activity.
            currentDialog.dismiss();
        }
        if (player != null) player.release();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (lock) {
                // Cleared before the chain starts, so the startMainActivity call at the end of the
                // age gate is not blocked by the intro.
                introPlaying = false;
            }
            checkLanguageChange();
        }
    };

    /**
     * A new language that the user confirms restarts the whole process; picking the same language
     * continues to onboarding.
     */
    void checkLanguageChange() {
        if (!AppUtils.isLanguageChanged(this)) {
            checkOnboarding();
            return;
        }
        final String language = AppUtils.getLanguage(context);
        new LanguageDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final String newValue = AppUtils.getLanguage(context);
                if (!language.equals(newValue)) {
                    // On confirmation the JSON request cache is cleared and the process restarted
                    // with ProcessPhoenix, so nothing after this runs in the current process.
                    final MessageDialog dialog = new MessageDialog(context, 5);
                    dialog.setOnDismissListener((di) -> {
                        if (dialog.isConfirmed()) {
                            PaymentManager.reportEventWithPairs("language_changed", "language", AppUtils.getLanguage(context));
                            JsonRequest.clearCache(context, "", "");
                            ProcessPhoenix.triggerRebirth(context);
                        }
                    });
                } else {
                    checkOnboarding();
                }
            }
        }, false);
    }

    Dialog currentDialog = null;

    void checkOnboarding() {
        if (KKApplication.consentStatus == KKApplication.ConsentStatus.UNKNOWN) {
            // Creating a WebView can reset the app locale on Android, so one is created and
            // destroyed first and the chosen language is applied again before the consent dialog
            // is built.
            WebView consentWebView = new WebView(this);
            consentWebView.destroy();
            BaseActivity.LocaleContextWrapper.setAppLocale(this, AppUtils.getLanguage(this));
            ConsentDialog dialog = new ConsentDialog(context, () -> {

            },
                    getResources().getDrawable(R.drawable.adv_image));
            dialog.setOnDismissListener(dialog1 -> {
                synchronized (lock) {
                    // The age gate opens 300 ms after the consent dialog closes, posted to the
                    // thread that ran the dismiss listener.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkAgeGate();
                        }
                    }, 300);
                }
            });
        } else {
            checkAgeGate();
        }
    }

    void checkAgeGate() {
        SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
        int savedAge = sp.getInt("age", -1);
        // A missing age reads as -1; any value outside 1..99 shows AgeDialog, which dismisses only
        // after saving a positive age.
        if (savedAge < 1 || savedAge > 99) {
            AgeDialog dialog = new AgeDialog(context);
            dialog.setOnDismissListener(dialog1 -> {
                synchronized (lock) {
                    ageDialogPending = false;
                    // If data is not ready yet, waitForData's success path calls startMainActivity
                    // instead once readyToStart is set.
                    if (readyToStart) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startMainActivity();
                            }
                        }, 300);
                    }
                }
            });
        } else {
            synchronized (lock) {
                ageDialogPending = false;
                if (readyToStart) {
                    startMainActivity();
                }
            }
        }
    }
}
