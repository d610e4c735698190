/*
 * Contract for watching connectivity: register and unregister with a Context, and one callback
 * fired on each change.
 */
package network;

import android.content.Context;

public interface NetworkListener {

    void setCallback(Callback callback);

    /**
     * 注册网络监听
     */
    void register(Context context);

    /**
     * 取消注册
     */
    void unregister(Context context);

    interface Callback {
        void onNetworkChanged();
    }
}
