/*
 * Shown from its constructor. Yes closes the dialog and cancels running downloads, then deletes
 * everything under the video and book folders on a background thread and posts onCleared to the UI
 * thread when done. Close only dismisses.
 */
package app.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import app.support.AppUtils;
import app.support.FileDownloader;
import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.views.SplashActivity;

/**
 * Asks before deleting every downloaded video and book; onCleared runs on the UI thread after.
 */
public class CacheClearDialog extends BaseDialog {

    public CacheClearDialog(Context context, Runnable onCleared) {
        super(context, R.layout.dialog_cache_clear);
        findViewById(R.id.yesButton).setOnClickListener(v -> {
            dismiss();
            // Downloads are cancelled before deletion starts, so none keeps writing into a folder
            // that is being emptied.
            FileDownloader.cancelAll();
            AsyncTask.execute(() -> {
                for (String path : new String[]{SplashActivity.videoPath, SplashActivity.bookPath}) {
                    File[] files = new File(path).listFiles();
                    // listFiles is null for a missing or unreadable folder, which is then skipped;
                    // the two top folders themselves stay.
                    for (File file : files == null ? new File[0] : files) {
                        AppUtils.deleteRecursive(file);
                    }
                }
                // onCleared runs even if some deletes failed, because their results are not
                // checked.
                new Handler(Looper.getMainLooper()).post(onCleared);
            });
        });
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        show();
    }
}
