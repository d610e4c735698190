/*
 * Picks a connectivity watcher by platform level and forwards each change it sees to one
 * NetworkListener.Callback. On Lollipop and later, create() returns a ConnectivityManager
 * callback; on older releases it returns a receiver for the connectivity broadcast. Both keep a
 * registered flag, so repeated register or unregister calls return early. Both read the callback
 * field into a local before calling it, so a null callback just drops the event. Callers set the
 * callback, then register, and later unregister with a matching context.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

public abstract class NetworkMonitor {

    /**
     * The returned watcher is not yet registered and has no callback, so setCallback and register
     * must follow.
     */
    public static NetworkListener create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new NetworkCallbackListener();
        } else {
            return new BroadcastListener();
        }
    }

    /**
     * Gaining and losing a network are both reported as the same undifferentiated change, with no
     * network details passed on.
     */
    public static class NetworkCallbackListener extends ConnectivityManager.NetworkCallback implements NetworkListener {
        public NetworkListener.Callback listener;
        /**
         * Flipped before the system call, so a second register or unregister in a row returns
         * without touching ConnectivityManager.
         */
        public boolean registered;

        @Override
        public void setCallback(NetworkListener.Callback callback) {
            this.listener = callback;
        }

        @Override
        public void register(Context context) {
            if (registered) {
                return;
            }
            registered = true;
            // Looked up from the application context, so register and unregister reach the same
            // service whichever context is passed.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // From N, only the default network is followed; before that, a default-built request
            // is used, which can report several networks, each firing onAvailable and onLost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(this);
            } else {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                connectivityManager.registerNetworkCallback(builder.build(), this);
            }
        }

        @Override
        public void unregister(Context context) {
            if (!registered) {
                return;
            }
            registered = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(this);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Read once into a local, so a setCallback(null) between the check and the call cannot
            // cause a null dereference.
            NetworkListener.Callback callback = listener;
            if (callback != null) {
                callback.onNetworkChanged();
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            NetworkListener.Callback callback = listener;
            if (callback != null) {
                callback.onNetworkChanged();
            }
        }
    }


    /**
     * Pre-Lollipop path: every CONNECTIVITY_ACTION broadcast counts as a change, whatever its
     * extras say.
     */
    public static class BroadcastListener extends BroadcastReceiver implements NetworkListener {

        public NetworkListener.Callback listener;
        public boolean registered;

        public BroadcastListener() {
        }

        @Override
        public void setCallback(NetworkListener.Callback callback) {
            this.listener = callback;
        }

        @Override
        public void register(Context context) {
            if (registered) {
                return;
            }
            registered = true;
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the passed context itself rather than the application context, so
            // unregister must be given the same context.
            context.registerReceiver(this, filter);
        }

        @Override
        public void unregister(Context context) {
            if (!registered) {
                return;
            }
            registered = false;
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkListener.Callback callback = listener;
            if (callback == null) {
                return;
            }
            callback.onNetworkChanged();
        }
    }
}
