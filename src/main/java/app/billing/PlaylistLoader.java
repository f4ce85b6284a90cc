/*
 * Handles the playlists response, the first of two chained requests started by
 * PlaylistManager.load. It writes the status code and the JSON text into one-element arrays shared
 * with the manager, then passes itself to ReloadHandler, which reads them once the books request
 * answers. A stale response is reported and replaced by the cached playlists JSON, while a fresh
 * one overwrites that cache. The callback is not called here.
 */
package app.billing;

import android.os.Build;

import app.support.AppUtils;

import network.ApiClient;
import network.JsonRequest;
import network.LoadListener;

class PlaylistLoader implements LoadListener
{

    /**
     * One-element holders, so the values set here reach ReloadHandler through this object.
     */
    final int[] errorCode;
    final String[] catalogString;
    final PlaylistManager.LoadCallback callback;
    final PlaylistManager manager;

    PlaylistLoader(final PlaylistManager manager, final int[] errorCode, final String[] catalogString, final PlaylistManager.LoadCallback callback)
    {
        this.manager = manager;
        this.errorCode = errorCode;
        this.catalogString = catalogString;
        this.callback = callback;
    }

    @Override
    public void onResponse(boolean fresh, int errorCode, String response)
    {
        // Recorded first, so ReloadHandler can require 200 from both requests.
        this.errorCode[0] = errorCode;

        if (!fresh) {
            ErrorReporter.report(
                    AppUtils.decode("VcGC6hQbyknM"), AppUtils.decode("kcrDraw"),
                    AppUtils.decode("sUGWRgVTwECJZgSEMFHYdAQPMkAWdBVLQUAFxgW"),
                    AppUtils.decode("TcnH"), AppUtils.decode("c0d"), AppUtils.decode("8jW3YFO"), "",
                    AppUtils.decode("E3HwlhaY03CUpTV8gUKKNyT/8kL"), AppUtils.getInstallId(manager.context),
                    AppUtils.decode("Q03DgZgcT83DQ5TU4wULOdyS7skK"), AppUtils.decode("0ReQ8XDpdgR"),
                    AppUtils.decode("QuVfq0NyehhTY6"), ApiClient.getInstance().getPlaylistsUrl(),
                    AppUtils.decode("wUKZBCVLknFkZxc"), "",
                    AppUtils.decode("EKxjKcsCfqyVeOi6jY7"), response,
                    AppUtils.decode("QQYGcGFnJwbwUlJTJTU"), "", AppUtils.decode("w7DaugtD436mNsGP6x"), Build.MODEL,
                    AppUtils.decode("k714GtoQX7wc+Og"), AppUtils.getAppVersion());

            // false selects the playlists cache; true is the books cache.
            catalogString[0] = JsonRequest.loadCached(manager.context, false);
        } else {
            catalogString[0] = response;
            JsonRequest.saveCached(manager.context, response, false);
        }

        // Chained whether the response was fresh or not, so the catalog is built only after both
        // answers exist.
        ApiClient.getInstance().requestBooks(new ReloadHandler(this));
    }
}
