/*
 * Static helpers the rest of the app calls directly; the only state is a per-process session id.
 * File helpers walk folders recursively and treat a null listFiles as empty. Storage checks use
 * SplashActivity's video and book folders, and the network check reads the active connection.
 * Language and id helpers read and write the "Settings" preferences that the dialogs share. Many
 * methods are plain aliases of one another.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.Video;
import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.Xsolla;
import ru.dalrira.KapukiKanuki.views.MessageDialog;
import ru.dalrira.KapukiKanuki.views.SplashActivity;

/**
 * The app's shared helpers: storage, network state, language, device, requests, logging and ids.
 */
public final class AppUtils {

    private static final String TAG = "App";
    /**
     * The languages the app has; English comes first and is getLanguage's fallback.
     */
    private static final String[] LANGUAGES = {"en", "ru", "de", "es"};
    /**
     * Made once per process when the class loads, so every call in one run returns the same id and
     * a restart gives a new one.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    private AppUtils() {
    }

    // --- hidden strings: the text is handed back as it is ---

    public static String decode(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }

    public static String text(String value) {
        return value;
    }

    public static String unscramble(String value) {
        return value;
    }

    public static String encode(String value) {
        return value;
    }

    public static String normalize(String value) {
        return value;
    }

    // --- files ---

    /**
     * Counts the regular files under dir, in every subfolder; a missing folder counts 0.
     */
    public static int countFiles(File dir) {
        // Only files add to the count; folders add nothing themselves. Example: a folder holding
        // a.jpg and sub/b.jpg gives 2.
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            count += file.isDirectory() ? countFiles(file) : 1;
        }
        return count;
    }

    /**
     * Deletes matching files at any depth and leaves folders in place, even emptied ones; the
     * suffix match is case-sensitive.
     */
    public static void deleteFilesWithSuffix(File dir, String suffix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesWithSuffix(file, suffix);
            } else if (file.getName().endsWith(suffix)) {
                file.delete();
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. Plain files work
     * too, since listFiles is null for them.
     */
    public static void deleteRecursive(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        // The result is ignored, so a file that can't be removed stays without any notice.
        file.delete();
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * Bytes of a file, or of everything under a folder.
     */
    public static long fileSize(File file) {
        // listFiles is null for a plain file and for a missing path; a missing path gives 0
        // because isFile is false.
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0L;
        }
        long size = 0;
        for (File child : files) {
            size += fileSize(child);
        }
        return size;
    }

    public static long getFileSize(File file) {
        return fileSize(file);
    }

    /**
     * "page1.jpg" with ".png" gives "page1.png"; a name without a dot gets the extension added.
     */
    public static File withExtension(File file, String extension) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the name, so ".nomedia" with ".png" gives
        // ".nomedia.png". Only the last dot counts: "a.b.jpg" gives "a.b.png".
        return new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + extension);
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            // Creates missing parent folders; write errors are logged, not thrown.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            logError(e);
        }
    }

    /**
     * Shrinks the bitmap by scale and box-blurs it with the radius (in pixels of the full bitmap).
     * A null bitmap gives null.
     */
    public static Bitmap blur(Bitmap bitmap, float scale, float radius, Context context) {
        if (bitmap == null) {
            return null;
        }
        // Example: a 1000×600 bitmap at scale 0.1 becomes 100×60; the max keeps each side at least
        // 1 pixel.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // copy makes a mutable ARGB_8888 bitmap, which setPixels needs.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius scales with the image: radius 50 at scale 0.1 gives 5, and never less than 1.
        int r = Math.max(1, Math.round(radius * scale));
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // A horizontal pass over rows (pixels 1 apart, rows width apart) and then a vertical pass
        // over columns (pixels width apart, columns 1 apart) together give a 2D box blur.
        boxBlur(pixels, width, height, r, 1, width);
        boxBlur(pixels, height, width, r, width, 1);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return small;
    }

    // averages each line of length `length` (step between its pixels) over a window of 2r+1
    private static void boxBlur(int[] pixels, int length, int lines, int r, int step, int lineStep) {
        // Each line is copied out first, so averages read the unblurred values and not ones
        // already written in this pass.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[base + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is cut at the line ends and n counts the pixels actually summed, so
                // edge pixels average fewer neighbours. Example: r=2 at i=0 averages 3 pixels.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, n++) {
                    int c = line[k];
                    // >>> keeps alpha unsigned; the other channels are masked to one byte each.
                    a += c >>> 24;
                    red += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                pixels[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        // Draws the source through a clamped shader onto a transparent bitmap of the same size, so
        // everything outside the rounded rectangle stays clear.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    // --- storage and local content ---

    public static boolean useExternalStorage() {
        // True only when external storage is mounted for writing; read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's own folders need no permission from Android 10 on; earlier the storage permission
     * must be granted.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStorageAccess(Context context) {
        return hasStoragePermission(context);
    }

    public static boolean canUseDownloads(Context context) {
        return hasStoragePermission(context);
    }

    public static boolean canWriteStorage(Context context) {
        // Needs both the permission and a writable video folder; a folder that doesn't exist
        // counts as not writable.
        return hasStoragePermission(context) && new File(SplashActivity.videoPath).canWrite();
    }

    public static boolean isVideoAvailable(Video video) {
        if (video.getType() == Playlist.PlaylistType.BOOK) {
            return isBookDownloaded(video);
        }
        // Videos are saved as ID_<id>.mp4 in the video folder. Example: id 42 looks for ID_42.mp4.
        return new File(SplashActivity.videoPath, "ID_" + video.getId() + ".mp4").exists();
    }

    /**
     * A book is on the device when each of its pages and its music file are in its folders.
     */
    public static boolean isBookDownloaded(Video book) {
        // Pages sit in a subfolder named by the id, and the music file sits in the book folder
        // itself. A book with no pages and no music counts as downloaded.
        for (String page : book.getPages()) {
            if (!new File(new File(SplashActivity.bookPath, book.getId()), page).exists()) {
                return false;
            }
        }
        return book.getArchiveName() == null || book.getArchiveName().isEmpty()
                || new File(SplashActivity.bookPath, book.getArchiveName()).exists();
    }

    public static boolean isBookAvailable(Video book) {
        return isBookDownloaded(book);
    }

    /**
     * A book can be read when it is on the device, or can be fetched from its base address.
     */
    public static boolean isAccessible(Video book) {
        // A base address alone is enough; whether the server actually has the files is not
        // checked.
        return isBookDownloaded(book) || book.getBaseUrl() != null;
    }

    /**
     * Streaming while connected; offline the downloaded files are used.
     */
    public static boolean isStreamingMode(Context context) {
        return isOnline(context);
    }

    public static int getVideoQuality(Context context) {
        // 0 when never set; Video.getVideoUrl treats 0 and below as the plain download file.
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("video_quality_offline", 0);
    }

    // --- network ---

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean hasInternetAccess(Context context) {
        return isOnline(context);
    }

    /**
     * Its callers read it as "connected", so it answers true when online.
     */
    public static boolean isOffline(Context context) {
        return isOnline(context);
    }

    /**
     * POSTs body and returns the answer; "" when there is none.
     */
    public static String postRequest(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s limits for both connecting and reading; a timeout lands in the catch and gives
            // "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The output stream is closed before getResponseCode, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes 400 and above read the error stream, so the caller gets the server's error
            // text rather than an exception; the code itself is not returned.
            return readStream(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (Exception e) {
            logError(e);
            return "";
        }
    }

    public static String sendRequest(String url, String body) {
        return postRequest(url, body);
    }

    public static String readStream(InputStream input) {
        if (input == null) {
            return "";
        }
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read reports no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across chunks stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            logError(e);
            return "";
        }
    }

    // --- language ---

    /**
     * The chosen language, else the device's when the app has it, else English.
     */
    public static String getLanguage(Context context) {
        String device = Locale.getDefault().getLanguage();
        // Example: a German device with no saved choice gives "de", while an Italian one gives
        // "en".
        String fallback = Arrays.asList(LANGUAGES).contains(device) ? device : LANGUAGES[0];
        // A saved choice wins even if the device language changes later; LanguageDialog writes
        // this key.
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("language", fallback);
    }

    /**
     * True once after the device's language changed since the last start.
     */
    public static boolean isLanguageChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Reads the system-wide locale from Resources.getSystem, not the app's own, so an in-app
        // language choice does not count as a change.
        String system = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        String last = prefs.getString("system_language", null);
        // Stored on every call, so each change is reported once. The first run has nothing stored
        // and gives false.
        prefs.edit().putString("system_language", system).apply();
        return last != null && !last.equals(system);
    }

    public static boolean isLanguageSelectable(Context context) {
        // True whenever more than one language is listed; the context is not used.
        return LANGUAGES.length > 1;
    }

    // --- device ---

    public static boolean isTablet() {
        // A smallest width of 600 dp is the usual Android tablet threshold.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static DisplayMetrics metrics() {
        // System display metrics, independent of any activity or window size.
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getMaxImageWidth() {
        // The long and short sides are used, so these answers don't swap with rotation.
        return Math.max(metrics().widthPixels, metrics().heightPixels);
    }

    public static int getMaxImageHeight() {
        return Math.min(metrics().widthPixels, metrics().heightPixels);
    }

    /**
     * One of the catalog's thumbnail widths: 480, 640 or 1280, by the screen's width.
     */
    public static int getThumbnailWidth() {
        int width = getMaxImageWidth();
        // Example: a 1920×1080 screen has a long side of 1920 and gets 1280, 1280×720 gets 640,
        // and 800×480 gets 480; Video.getThumbnail maps these three values to sizes.
        return width <= 800 ? 480 : width <= 1280 ? 640 : 1280;
    }

    public static void setupWindow(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // --- errors and logs ---

    public static void logError(Throwable error) {
        Log.e(TAG, "error", error);
        // Each error goes both to logcat and to Analytics.
        Analytics.logException(error);
    }

    public static void logException(Throwable error) {
        logError(error);
    }

    public static void handleError(Throwable error) {
        logError(error);
    }

    public static void logPlaybackError(PlaybackException error) {
        // Playback errors go to logcat only, not to Analytics.
        Log.e(TAG, "playback " + error.getErrorCodeName(), error);
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }

    public static void showError(Activity activity) {
        new MessageDialog(activity, 0);
    }

    public static void showError(String message) {
        // This overload only logs a warning; nothing appears on screen.
        Log.w(TAG, message);
    }

    public static void showNoVideos(Activity activity) {
        new MessageDialog(activity, 3);
    }

    // --- ids and versions ---

    private static Application application() {
        try {
            // Reflection on ActivityThread.currentApplication reaches the Application without a
            // Context parameter; any failure gives null.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId() {
        // Depends on application() finding the Application.
        return getDeviceId(application());
    }

    /**
     * A random id made on the first call and kept in the settings.
     */
    public static String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        // Made once and stored, so later calls read back the same id until the app's data is
        // cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the in-memory value is visible to the next call
            // at once.
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package info can't be found.
            return "";
        }
    }

    public static String getAppVersion() {
        return getAppVersion(application());
    }

    public static String getVersionInfo() {
        return getAppVersion() + " (" + getOsVersion() + ")";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
    }

    public static String getDiagnosticInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + getOsVersion();
    }

    public static String getAdditionalDiagnosticInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use and the heap limit in whole MB by integer division. Example: 52428800 bytes
        // in use shows as 50.
        return "app " + getAppVersion() + ", memory " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
                + "/" + runtime.maxMemory() / 1024 / 1024 + " MB";
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    // --- app ---

    public static void restartApp(Activity activity) {
        // ProcessPhoenix starts a fresh process with the launch activity and ends this one, so all
        // static state here and in PaymentManager is rebuilt.
        ProcessPhoenix.triggerRebirth(activity);
    }

    public static void restart(Activity activity) {
        restartApp(activity);
    }

    public static void openHelp(Activity activity) {
        // The help address comes from a string resource, so it can differ per language.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.urlHelp))));
    }

    public static void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * The web shop's access check where it is the store; the store's own purchase state otherwise.
     */
    public static boolean checkAccess(Activity activity) {
        // Where Play billing is the store this returns true without a check. The web shop's check
        // runs on the caller's thread, and PaymentManager calls it from a background task.
        return !PaymentManager.isShopActive() || Xsolla.checkAccess(activity);
    }

    public static boolean isServerVerificationEnabled(Context context) {
        // Tied to Play services being present, the same test PaymentManager uses to pick its
        // store.
        return PlayServicesChecker.isPlayServicesAvailable(context);
    }

    public static boolean isOfflineCheckEnabled() {
        return true;
    }

    public static void consumeResult(Intent data) {
        // Only logs the result's extras; nothing is parsed or acted on.
        logMessage("payment result: " + (data == null ? "none" : data.getExtras()));
    }

    public static CharSequence getSupportText(Context context) {
        // The string resource is read as HTML, so its tags become styling and links.
        return Html.fromHtml(context.getString(R.string.support_text));
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(Context context, long seconds) {
        // Example: 3725 s gives h=1, m=2, s=5, shown as "1:02:05", and 65 s gives "1:05".
        // Locale.ROOT keeps ASCII digits in every language.
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * A non-negative decimal index, else -1.
     */
    public static int parseIndex(String value) {
        try {
            // trim allows surrounding spaces: " 7 " gives 7, while "-3" and "x" both give -1.
            int index = Integer.parseInt(value.trim());
            return index < 0 ? -1 : index;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getPageCount(int itemCount, int perPage) {
        // Ceiling division: 25 items at 10 per page gives 3, and 0 items give 0. perPage must be
        // above 0.
        return (itemCount + perPage - 1) / perPage;
    }

    /**
     * Builds the poll from an xml resource: each question element (title, type single, multiple
     * or text) becomes a group with its title row tagged "title" and one row of answers.
     */
    public static void fillContainer(Context context, int xmlId, ViewGroup container) {
        // Events are read in order, so each answer attaches to the most recent question; the group
        // != null test skips answers that come before any question.
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            LinearLayout group = null;
            ViewGroup answers = null;
            String type = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("question")) {
                    group = new LinearLayout(context);
                    group.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(context);
                    title.setTag("title");
                    title.setText(parser.getAttributeValue(null, "title"));
                    group.addView(title);
                    type = parser.getAttributeValue(null, "type");
                    // Single-choice answers go into a RadioGroup so only one can be checked; text
                    // questions get an input showing the hint attribute.
                    if ("single".equals(type)) {
                        answers = new RadioGroup(context);
                        group.addView(answers);
                    } else if ("text".equals(type)) {
                        EditText input = new EditText(context);
                        input.setHint(parser.getAttributeValue(null, "hint"));
                        group.addView(input);
                    }
                    container.addView(group);
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("answer") && group != null) {
                    // nextText moves the parser to the answer's end tag, so the loop continues
                    // from there.
                    String label = parser.nextText();
                    if ("single".equals(type)) {
                        RadioButton button = new RadioButton(context);
                        // Each radio button gets a generated id, because a RadioGroup tracks its
                        // checked button by id.
                        button.setId(android.view.View.generateViewId());
                        button.setText(label);
                        answers.addView(button);
                    } else {
                        // Any other type, multiple included, gets checkboxes added straight to the
                        // group under its title.
                        CheckBox box = new CheckBox(context);
                        box.setText(label);
                        group.addView(box);
                    }
                }
            }
        } catch (Exception e) {
            // A malformed resource stops the build at that point; groups already added stay in the
            // container.
            logException(e);
        }
    }
}
