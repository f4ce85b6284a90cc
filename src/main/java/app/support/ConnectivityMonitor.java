/*
 * Watches connectivity broadcasts through one process-wide instance and reports each change of the
 * online state to a single listener. Building the instance reads the current state, registers a
 * receiver on the application context and creates a Handler. When a broadcast flips the state, the
 * receiver starts GameCatalog.loadGames if the device came online and posts a message that the
 * handler turns into the listener callback. unregister removes the receiver and clears the
 * instance, so the next getInstance starts over.
 */
package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import app.billing.GameCatalog;

public class ConnectivityMonitor
{

    /**
     * Static last known state; each broadcast is compared against it, so only transitions reach
     * the listener.
     */
    private static boolean online;
    private static Context appContext;

    public interface ConnectivityListener
    {
        public void onConnectionChanged(boolean online);
    }

    private static BroadcastReceiver receiver;
    private ConnectivityListener listener;

    private static ConnectivityMonitor instance = null;

    private Handler handler = null;
    private boolean initialized = false;

    /**
     * Reads appContext, so it must be built through getInstance, which sets that field first.
     */
    private ConnectivityMonitor()
    {
        online = AppUtils.isOnline(appContext);
        receiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    boolean previousState = online;
                    online = AppUtils.isOnline(context);
                    if (previousState != online)
                    {
                        if (online)
                            GameCatalog.loadGames(context);
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(receiver, filter);
        // Created with no Looper argument, so it binds to the looper of the constructing thread
        // and the listener is called on that thread.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                listener.onConnectionChanged(online);
            }
        };
    }

    public static ConnectivityMonitor getInstance(Context context)
    {
        // appContext is always the application context, which the receiver is registered on and
        // unregister uses; the monitor is built only on the first call after none or unregister.
        appContext = context.getApplicationContext();
        if (instance == null)
            instance = new ConnectivityMonitor();
        return instance;
    }

    public static void unregister()
    {
        // Failures while unregistering are logged, not thrown; the next getInstance registers anew.
        if (appContext != null && receiver != null)
            try
            {
                appContext.unregisterReceiver(receiver);
            }
            catch (Throwable e) {
                AppUtils.logError(e);
            }
        instance = null;
    }

    public void setListener(ConnectivityListener listener)
    {
        this.listener = listener;
    }
}
