/*
 * Downloads a video, or a book's files and archive, together with cover images on an AsyncTask, or
 * only measures their total size. start sets the mode: with isVideo false the task runs on the
 * thread pool, raises the shared running flag and ends by passing totalBytes to onSizeKnown; with
 * true it runs serially, writes the files and ends through onFinished. doInBackground picks
 * downloadVideo or downloadBook by item type, and both update the same byte counters, which
 * onProgressUpdate formats in megabytes. Static maps keyed by id hold registered tasks and
 * recorded sizes for get, remove, cancelAll and getTotalSize.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.Video;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import ru.dalrira.KapukiKanuki.views.SplashActivity;

public class FileDownloader extends AsyncTask<Void, Void, Void> {

    /**
     * AsyncTask delivers these on the main thread: onProgress with sizes already formatted to one
     * decimal, onFinished after a writing run, and onSizeKnown after a size-only run.
     */
    public interface DownloadListener {
        public void onProgress(String downloadedSize, String totalSize, double progress);

        public void onFinished(boolean success);

        public void onSizeKnown(long totalBytes);
    }

    private Context context;
    private Video item;
    private Playlist entry;

    /**
     * Keyed by the id that callers pass to register; cancelAll cancels every entry and then
     * empties both maps.
     */
    private static HashMap<String, FileDownloader> instances = new HashMap<String, FileDownloader>();
    /**
     * Holds the byte total recorded for each id through recordSize; getTotalSize adds them up, so
     * 3,145,728 and 1,048,576 give 4,194,304.
     */
    private static HashMap<String, Long> lastUpdated = new HashMap<String, Long>();
    private DownloadListener listener;


    public FileDownloader(final Context context, final Video item, Playlist entry) {
        this.context = context;
        this.item = item;
        this.entry = entry;
    }

    public static void register(String id, FileDownloader downloader) {
        instances.put(id, downloader);
    }

    public static void recordSize(String id, long totalSize) {
        synchronized (lock) {
            lastUpdated.put(id, totalSize);
        }
    }

    public static void cancelAll() {
        synchronized (lock) {
            for (String id : instances.keySet()) {
                // cancel(false) does not interrupt the thread; a running read loop ends at its
                // next isCancelled check.
                instances.get(id).cancel(false);
            }
            instances.clear();
            lastUpdated.clear();
        }
    }

    public static FileDownloader get(String id) {
        return instances.get(id);
    }

    public static long getTotalSize() {
        synchronized (lock) {
            long total = 0;
            for (Map.Entry<String, Long> item : lastUpdated.entrySet())
                total += item.getValue();
            return total;
        }
    }

    /**
     * Set to true by start in size-only mode and back to false when that task's onPostExecute or
     * onCancelled runs with a listener set; one flag is shared by all tasks.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Drops both the task and its recorded size, and returns the task, or null when the id was
     * never registered.
     */
    public static FileDownloader remove(String id) {
        lastUpdated.remove(id);
        return instances.remove(id);
    }

    private Exception error = null;

    /**
     * Set by start; false means only the total size is measured, true means files are written to
     * disk.
     */
    private boolean isVideo = false;
    private byte[] buffer;
    private int readCount;
    private FileOutputStream output = null;
    private InputStream input;
    private HttpURLConnection connection;
    private URL fileUrl;
    private byte[] fileBuffer;
    private int fileReadCount;
    private FileOutputStream fileOutput;
    private InputStream fileInput;
    private HttpURLConnection fileConnection;
    /**
     * The background loops write these progress fields and onProgressUpdate reads them on the main
     * thread; totalBytes and downloadedBytes also decide the onFinished result.
     */
    private double progress = 0;
    private long totalBytes;
    private long downloadedBytes;
    private double totalMb;
    private double downloadedMb;

    /**
     * Downloads one cover image, picking the source URL and target file by the tag passed in. Item
     * covers are always fetched and overwrite any earlier file, while playlist thumbnails are
     * skipped when their file already exists. An IOException is stored in error rather than
     * thrown, so a failed cover does not stop the caller.
     */
    private void saveCover(final String id) {
        try
        {
            if (id.equals("video"))
            {
                fileUrl = new URL(item.getCoverUrl());
                // Video covers sit beside the video as ID_<id>.jpg, while book covers go inside
                // the book's own folder as cover.jpg.
                targetFile = new File(SplashActivity.videoPath + File.separator, "ID_" + item.getId() + ".jpg");
            }
            else if (id.equals("book"))
            {
                fileUrl = new URL(item.getCoverUrl());
                targetFile = new File(SplashActivity.bookPath + File.separator + item.getId(), "cover.jpg");
            }
            else if (id.equals("video_playlist"))
            {
                String fName = SplashActivity.videoPath + File.separator + "ID_" + entry.getId() + ".jpg";
                if (new File(fName).exists()) return;
                fileUrl = new URL(entry.getThumbnail());
                targetFile = new File(fName);
            }
            else if (id.equals("book_playlist"))
            {
                String fName = SplashActivity.bookPath + File.separator + "ID_" + entry.getId() + ".jpg";
                if (new File(fName).exists()) return;
                fileUrl = new URL(entry.getThumbnail());
                targetFile = new File(fName);
            }

            fileConnection = (HttpURLConnection) fileUrl.openConnection();
            fileConnection.connect();
            input = new BufferedInputStream(fileConnection.getInputStream());
            buffer = new byte[1024];
            readCount = 0;

            output = new FileOutputStream(targetFile);

            // A cancel ends the loop early, but the streams below are still flushed and closed.
            while ((readCount = input.read(buffer)) > 0 && !isCancelled()) {
                output.write(buffer, 0, readCount);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Shows one decimal place, so 12.34 MB appears as 12.3.
     */
    private static DecimalFormat sizeFormat = new DecimalFormat("0.0");

    private static boolean running = false;

    /**
     * Adds the item's size to the archive size, counting the archive only when it is not on disk
     * yet, then converts the sum to megabytes; 20,971,520 + 10,485,760 bytes gives 30.0 MB. In
     * size-only mode it stops there. In download mode it fetches every file, then the missing
     * archive and both covers, checking for cancellation between steps.
     */
    void downloadBook() {

        try {


            totalBytes = item.getSize();
            File bookFile = new File(SplashActivity.bookPath, item.getArchiveName());
            if (!bookFile.exists())
                totalBytes += item.getArchiveSize();
            totalMb = (totalBytes / 1024.0) / 1024.0;

            if (isVideo) {
                // The counters restart here and are shared by every file and the archive, so
                // progress runs across the whole book, not per file.
                downloadedBytes = 0;
                downloadedMb = 0;
                progress = 0;

                for (String name : item.getFiles()) {
                    if (isCancelled()) break;
                    downloadBookFile(name);
                }

                // A cancel during the file loop skips the archive and both covers.
                if (isCancelled()) {
                    return;
                }

                if (!bookFile.exists()) {
                    downloadBookArchive();
                }
                if (isCancelled()) return;
                saveCover("book");
                saveCover("book_playlist");
            }
        } catch (Exception e) {
            // Any failure, including an IOException from a file or the archive, is reported with
            // the item id and name, session, device model and version info, and is then kept in
            // error.
            PaymentManager.reportEventWithPairs(
                    AppUtils.decode("Ubay7mMrzj78") ,
                    AppUtils.decode("kcrDraw") , AppUtils.decode("4GPzFyc2kWLsNybhYXO9JSamk2K") , AppUtils.decode("mK8q") ,
                    item.getId() , AppUtils.decode("8jW3YFO") , item.getName() , AppUtils.decode("AnHxhxaZwnCVtDV9kEKLJiT+40L") ,
                    AppUtils.getSessionId() , AppUtils.decode("sG8scrrzvO8ssLY7ECfkyv59Hevl") , AppUtils.decode("kejkvY+dOvs") ,
                    AppUtils.decode("Q09+sulTY7Jyeg") , url!=null ? url.toString() : "null", AppUtils.decode("I59H6viVfKy6icr") , "" ,
                    AppUtils.decode("YxcUUnB1BRfiA1PN9jW") , Log.getStackTraceString(e) , AppUtils.decode("Y/k0Xp5VCfnCfK1hC8o") , "" ,
                    AppUtils.decode("w9b6vm1j5xiGMqev73"), android.os.Build.MODEL, AppUtils.decode("0zU8UlJUFzRYsGB") , AppUtils.getVersionInfo() );
            e.printStackTrace();
            error = e;
        }
    }

    private static final Object lock = new Object();


    @Override
    protected void onProgressUpdate(Void... values) {
        if (listener == null) return;
        listener.onProgress(sizeFormat.format(downloadedMb), sizeFormat.format(totalMb), progress);
    }

    private URL url;

    private File tempFile = null;
    private File targetFile = null;

    /**
     * Writes to a .tmp file and renames it to the package name once the read loop ends, unless
     * the task was cancelled. It also stores a blurred PNG in a blur subfolder; nothing is saved
     * when blur returns null.
     */
    void downloadBookFile(String packageName) throws IOException {
        // Files live under bookPath/<item id>/; a file keeps its .tmp name until its read loop
        // finishes.
        File directory = new File(SplashActivity.bookPath, item.getId());
        File tempFile = new File(directory, packageName + ".tmp");

        File tmpDirectory = tempFile.getParentFile();
        // mkdir creates only the last folder, so bookPath itself must already exist.
        if (tmpDirectory != null) tmpDirectory.mkdir();

        // The URL is the base URL followed directly by the item id, then a slash and the file
        // name.
        URL url = new URL(item.getBaseUrl() + item.getId() + "/" + packageName);

        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        connection.connect();
        fileInput = new BufferedInputStream(connection.getInputStream());
        fileBuffer = new byte[64 * 1024];
        fileReadCount = 0;

        fileOutput = new FileOutputStream(tempFile);

        // Publishing once before reading lets the listener see the current totals before the first
        // chunk arrives.
        publishProgress();

        while ((fileReadCount = fileInput.read(fileBuffer)) > 0 && !isCancelled()) {
            fileOutput.write(fileBuffer, 0, fileReadCount);
            downloadedBytes = downloadedBytes + fileReadCount;
            downloadedMb = ((downloadedBytes / 1024.0) / 1024.0);
            // This is a percentage of the whole book, not of this file; 15,728,640 of 31,457,280
            // bytes gives 50.0.
            progress = downloadedBytes * 100.0 / totalBytes;
            publishProgress();
        }
        fileOutput.flush();
        fileOutput.close();
        fileInput.close();
        // A cancelled file stays under its .tmp name and is neither renamed nor blurred.
        if (isCancelled()) return;
        File targetFile = new File(SplashActivity.bookPath + File.separator + item.getId(), packageName);
        tempFile.renameTo(targetFile);
        Bitmap bm = BitmapFactory.decodeFile(targetFile.getPath());
        Bitmap b2 = AppUtils.blur(bm, 0.25f , 20f , context);
        if (b2 != null)
            AppUtils.saveBitmap(b2, AppUtils.withExtension(new File(SplashActivity.bookPath + File.separator + item.getId() + File.separator + "blur", packageName), ".png"));
    }


    /**
     * Opens the video at the quality from AppUtils.getVideoQuality and takes its length from the
     * response header. Any 2xx or 3xx status is accepted; other statuses set both totals to -1 and
     * report the error body. In download mode the body is streamed to ID_<id>.mp4.tmp and the
     * covers are saved; in size-only mode the connection is closed right away.
     */
    void downloadVideo() {
        try {
            url = new URL(item.getVideoUrl(AppUtils.getVideoQuality(context)));
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int status = connection.getResponseCode();

            if (status >= 200 && status < 400) {
                // getContentLength returns -1 both when no length is sent and when the length
                // exceeds the int range, so such files take the unknown-length path.
                totalBytes = connection.getContentLength();
                totalMb = (totalBytes / 1024.0) / 1024.0;
                // Any value under 4096, including -1, triggers the small-size report, yet the run
                // still goes on.
                if (totalBytes < 4096) {
                    PaymentManager.reportEventWithPairs(
                            AppUtils.decode("puNtGTb0OWsj") ,
                            AppUtils.decode("QPk+fJ/") , AppUtils.decode("bmshUb4wcidmWrJ1DyMiXjZ3ZCth") , AppUtils.decode("tmMo") ,
                            item.getId() , AppUtils.decode("MqxrqMp") , item.getName() , AppUtils.decode("MfnyvJ6a+fiWj71+q8qIHaz92Mr") ,
                            AppUtils.getSessionId() , AppUtils.decode("uMUMehDTtEUMuBwbGI3EwlRdFUHF") , AppUtils.decode("AMpNLK00q9m") ,
                            AppUtils.decode("gDiBRZ6slMWNjX") , url.toString(), AppUtils.decode("MnFm9xa0YUKblCT") , "" ,
                            AppUtils.decode("I45AGukhTY62S8qZvqz") , "Size too small" , AppUtils.decode("gVPatDS741MslgeP4WD") , "" ,
                            AppUtils.decode("gm2P59YWvqPzaxzats") , android.os.Build.MODEL, AppUtils.decode("QnG1xxbdgnDRJST") , AppUtils.getVersionInfo() );
                }
            } else {
                // -1 marks the size as unknown both for the size-only caller and for the progress
                // formula.
                totalBytes = -1;
                totalMb = -1;
                PaymentManager.reportEventWithPairs(
                        AppUtils.decode("Uaei7nI7zi/s") ,
                        AppUtils.decode("8ySlw0J") , AppUtils.decode("0ZSa7kGLzdjd5U3OsNyZ4cnM29Ta") , AppUtils.decode("p0EJ") ,
                        item.getId() , AppUtils.decode("cmAv5AY") , item.getName() , AppUtils.decode("YDW34VLfpDTT0nE79gbNQGC4hQa") ,
                        AppUtils.getSessionId() , AppUtils.decode("adTRqwEOZVTRaQ3GyZwZE0WAxFAY") , AppUtils.decode("cxcaU3Bj1AT") ,
                        AppUtils.decode("AzgK9p4nJ8UGPn") , url.toString(), AppUtils.decode("o8rfbq0N+PkiDZ9") , "" ,
                        AppUtils.decode("UOgnbY9GOujRPKz+ycq") , AppUtils.readStream(connection.getErrorStream()) , AppUtils.decode("weiu/I/Pq+hY3rz7qdu") , "" ,
                        AppUtils.decode("AfQUXE+NBTpo0IVBDV") , android.os.Build.MODEL, AppUtils.decode("oAZLIWEjZAcvw1M") , AppUtils.getVersionInfo() );
            }

            if (isVideo) {
                // mkdirs creates the whole folder chain, unlike the single mkdir used for books.
                tempFile = new File(SplashActivity.videoPath);
                tempFile.mkdirs();
                tempFile = new File(SplashActivity.videoPath + File.separator, "ID_" + item.getId() + ".mp4.tmp");
                fileInput = new BufferedInputStream(connection.getInputStream());
                downloadedBytes = 0;
                progress = 0;

                fileBuffer = new byte[64 * 1024];
                fileReadCount = 0;

                fileOutput = new FileOutputStream(tempFile);

                publishProgress();
                while ((fileReadCount = fileInput.read(fileBuffer)) > 0 && !isCancelled()) {
                    fileOutput.write(fileBuffer, 0, fileReadCount);
                    downloadedBytes = downloadedBytes + fileReadCount;
                    downloadedMb = ((downloadedBytes / 1024.0) / 1024.0);
                    // This is the same ratio computed in megabytes; 52,428,800 of 104,857,600
                    // bytes gives 50.0. An unknown length (-1) shows 0.
                    progress = totalMb > 0 ? downloadedMb * 100.0 / totalMb : 0;
                    publishProgress();
                }
                if (!isCancelled()) {
                    // Without a content length the whole body is what was sent.
                    if (totalBytes < 0) totalBytes = downloadedBytes;
                    saveCover("video");
                    saveCover("video_playlist");
                }
                // The streams are closed only after the covers are saved, and the downloaded event
                // is sent even when the loop was cancelled.
                fileOutput.flush();
                fileOutput.close();
                fileInput.close();
                PaymentManager.reportEventWithPairs("video_downloaded", "video_name", item.getName());
            } else connection.disconnect();
        } catch (Exception e) {
            // Reports the failure, with the URL when one was built, and keeps the exception in
            // error; onFinished still runs afterwards and compares the byte counts.
            PaymentManager.reportEventWithPairs(
                    AppUtils.decode("XViS4o0LwtDc") ,
                    AppUtils.decode("cwYNQ2D") , "VIDEO_DOWNLOAD_ERROR" , AppUtils.decode("VEHG") ,
                    item.getId() , AppUtils.decode("sgbDIGD") , item.getName() , AppUtils.decode("glNZBzQxQlI9NBfVEGAjpgZWY2B") ,
                    AppUtils.getSessionId() , AppUtils.decode("6fZ5KyOm5XZ56S9uSb6xk2coRHKw") , AppUtils.decode("4sqDzq36Sdl") ,
                    AppUtils.decode("gLCBTRasnE2Nhf") , url != null ? url.toString() : "null", AppUtils.decode("UGAwlQfiA1PN9jW") , "" ,
                    AppUtils.decode("EMpDLa0iesq1fI6aiej") , Log.getStackTraceString(e) , AppUtils.decode("0Oiv7Y/OuuhZz7z6uNu") , "" ,
                    AppUtils.decode("w7DaugtD436mNsGP6x") , android.os.Build.MODEL, AppUtils.decode("U/m03p7cm/jQPKz") , AppUtils.getVersionInfo() );
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Fetches the archive into bookPath as a .tmp file and renames it only when the read ends
     * without a cancel. It carries on from the counters downloadBook set, so progress keeps rising
     * toward 100 across files and archive.
     */
    void downloadBookArchive() throws IOException {

        File tmpFile = new File(SplashActivity.bookPath, item.getArchiveName() + ".tmp");

        File tmpDirectory = tmpFile.getParentFile();

        if (tmpDirectory != null) tmpDirectory.mkdir();

        // The archive URL is the base URL plus the archive name, with no item id, and the file
        // lands directly in bookPath.
        URL url = new URL(item.getBaseUrl() + item.getArchiveName());

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();


        fileInput = new BufferedInputStream(connection.getInputStream());

        fileBuffer = new byte[64 * 1024];
        fileReadCount = 0;

        fileOutput = new FileOutputStream(tmpFile);

        publishProgress();
        while ((fileReadCount = fileInput.read(fileBuffer)) > 0 && !isCancelled()) {
            fileOutput.write(fileBuffer, 0, fileReadCount);
            downloadedBytes = downloadedBytes + fileReadCount;
            downloadedMb = ((downloadedBytes / 1024.0) / 1024.0);
            progress = downloadedBytes * 100.0 / totalBytes;
            publishProgress();
        }
        fileOutput.flush();
        fileOutput.close();
        fileInput.close();

        if (isCancelled()) return;
        File targetFile = new File(SplashActivity.bookPath, item.getArchiveName());
        tmpFile.renameTo(targetFile);
    }

    /**
     * Every type except BOOK takes the video path.
     */
    @Override
    protected Void doInBackground(Void... params) {
        if (item.getType() != Playlist.PlaylistType.BOOK)
            downloadVideo();
        else
            downloadBook();
        return null;
    }

    /**
     * Size-only runs go to the thread pool so that several sizes can be measured at once, and they
     * set the static running flag; writing runs use execute, which queues them serially on
     * AsyncTask's default executor.
     */
    public void start(boolean isVideo) {
        this.isVideo = isVideo;
        if (!isVideo) {
            running = true;
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            super.execute();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            if (this.isVideo) {
                // Success means every counted byte arrived; an unknown length counts what was read.
                listener.onFinished(totalBytes == downloadedBytes);
            } else {
                running = false;
                // Passes -1 when downloadVideo rejected the response status.
                listener.onSizeKnown(totalBytes);
            }
        }
    }

    /**
     * A cancelled video reports success only if the counts already match; a 10,485,760-byte video
     * stopped at 4,194,304 bytes reports false, and an unknown length stays -1 because the
     * adjustment is skipped on cancel. A size-only cancel never calls onSizeKnown.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) {
            if (this.isVideo) {
                listener.onFinished(totalBytes == downloadedBytes);
            } else
                running = false;
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
