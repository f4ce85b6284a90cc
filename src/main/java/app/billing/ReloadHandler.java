/*
 * Handles the books response, the second step after PlaylistLoader, and finishes the online load.
 * A stale response is reported and replaced by the cached books JSON, while a fresh one overwrites
 * that cache. The playlists text kept by the loader and this books text are then parsed together
 * and stored on the manager, and the callback receives the combined status.
 */
package app.billing;

import android.os.Build;

import app.support.AppUtils;

import network.ApiClient;
import network.JsonRequest;
import network.LoadListener;
import network.LoadResult;

class ReloadHandler implements LoadListener
{

    final PlaylistLoader loader;

    ReloadHandler(PlaylistLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(boolean fresh, int reloadCode, String response) {
        if (!fresh) {
            ErrorReporter.report(
                    AppUtils.decode("M7b0jGNtrD66"), AppUtils.decode("oujgno4"),
                    AppUtils.decode("g0A+cnPrY1RC9nT3pyFGsnZbp2b+sjNLZ2Wm9m"),
                    AppUtils.decode("2L5+"), AppUtils.decode("wEf"),
                    AppUtils.decode("o3HyNRf"), "", AppUtils.decode("YPm37Z7fqPjT3r07+srNTKy4icq"),
                    AppUtils.getInstallId(loader.manager.context),
                    AppUtils.decode("w357Aaukz/57w6dsYzazue8qbvqy"),
                    AppUtils.decode("8+ii34/bWPt"),
                    AppUtils.decode("AzgK9p4nJ8UGPn"), ApiClient.getInstance().getBooksUrl(),
                    AppUtils.decode("suj+f48s6dsDHL1"), "",
                    AppUtils.decode("EGBjJQcCcmCVdCS6gUL"), response,
                    AppUtils.decode("QUIGdCVnI0LwVhZTIXE"), "", AppUtils.decode("wJL5iSlg0FyFBeOs2D"),
                    Build.MODEL, AppUtils.decode("II7Dqemr7I+nS9u"),
                    AppUtils.getAppVersion());

            // true selects the books cache, matching the flag used when saving below.
            response = JsonRequest.loadCached(loader.manager.context, true);
        } else {
            JsonRequest.saveCached(loader.manager.context, response, true);
        }

        // Parsing runs even after a failed request, so cached data still produces a catalog. A
        // parse failure stores null.
        loader.manager.setCatalog(
            PlaylistCatalog.parse(
                loader.catalogString[0],
                response),
                loader.manager.context
        );

        // Online only when both requests returned 200. The 500 check looks at the books code
        // alone: playlists 200 with books 500 gives SERVER_ERROR, while playlists 500 with books
        // 200 gives REQUEST_FAILED.
        if (reloadCode == 200 && loader.errorCode[0] == 200) {
            loader.callback.onLoaded (true, null);
        } else if (reloadCode == 500) {
            loader.callback.onLoaded(false, LoadResult.SERVER_ERROR);
        } else {
            loader.callback.onLoaded(false, LoadResult.REQUEST_FAILED);
        }
    }
}
