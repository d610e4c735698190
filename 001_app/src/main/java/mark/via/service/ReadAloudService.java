/*
 * Service that drives read-aloud playback and stops itself when reading ends. onCreate builds the
 * ReadAloudNotifier, subscribes to the ReadAloudManager, on API 23 and later pauses reading
 * through ReadAloudControl whenever an audio output device is removed, attaches the current item
 * to the notifier and then replays queued stop requests. Start commands from ReadAloudReceiver
 * play, pause or stop items. Each item change reported by the manager goes through processItem,
 * which refreshes the notifier and stops the service once the item has finished.
 */
package mark.via.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import logging.Logger;

import unnamed.ReadAloudControl;
import unnamed.ReadAloudInjector;
import unnamed.ReadAloudItem;
import unnamed.ReadAloudListener;
import unnamed.ReadAloudManager;
import unnamed.ReadAloudNotifier;

public class ReadAloudService extends Service implements ReadAloudListener {

    public ReadAloudManager manager;
    public ReadAloudNotifier notifier;

    public boolean ready;
    public List pendingTasks;

    public AudioManager audioManager;
    public AudioDeviceCallback deviceCallback = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new ReadAloudNotifier(this);

        manager = ReadAloudInjector.provideManager(this);
        manager.addListener(this);

        audioManager = (AudioManager) ContextCompat.getSystemService(this, AudioManager.class);
        // AudioDeviceCallback exists only from API 23 (M), so deviceCallback stays null on older
        // releases and onDestroy checks it before unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
            deviceCallback = new AudioDeviceCallback() {

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    ReadAloudControl.pause(getApplicationContext(), null);
                }

            };
            audioManager.registerAudioDeviceCallback(deviceCallback, null);
        }

        // The notifier is attached to the current item before flushPending replays any stop
        // request queued earlier.
        attachItem(manager.getCurrent());

        flushPending();
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null && deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }

        manager.removeListener(this);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent == null ? null : intent.getAction();
        if (action == null || manager == null) {
            return Service.START_STICKY;
        }
        Logger.debug("action: %s", action);
        switch (action) {
            case "mark.via.receiver.ReadAloudReceiver.PLAY": {
                ReadAloudItem item = manager.find(intent.getStringExtra("id"));
                if (item != null) {
                    // -9999 marks a missing index extra: a supplied index is applied as is,
                    // otherwise a finished item is rewound to 0. For example, PLAY on a finished
                    // item without an index restarts it from 0; the item is processed only when it
                    // is no longer finished and manager.play accepts its id.
                    int index = intent.getIntExtra("index", -9999);
                    if (index != -9999) {
                        item.setIndex(index);
                    } else if (item.isFinished()) {
                        item.setIndex(0);
                    }
                    if (!item.isFinished() && manager.play(item.getId())) {
                        processItem(item);
                    }
                }
                break;
            }
            case "mark.via.receiver.ReadAloudReceiver.PAUSE": {
                // A successful pause detaches the foreground notification instead of removing it,
                // so it stays visible after the service stops.
                if (manager.pause(intent.getStringExtra("id"))) {
                    stopService(false);
                }
                break;
            }
            case "mark.via.receiver.ReadAloudReceiver.STOP": {
                // STOP always removes the notification, whether or not anything was playing.
                manager.stopAll();
                stopService(true);
                break;
            }
        }
        return Service.START_STICKY;
    }

    // --- ReadAloudListener
    @Override
    public void onItemChanged(ReadAloudItem item) {
        processItem(item);
    }

    public final void attachItem(ReadAloudItem item) {
        notifier.attach(this, item);
    }

    public final void stopService(final boolean remove) {
        final Service s = this;
        runWhenReady(() -> {
            Logger.debug("stop service: %s", remove);
            // STOP_FOREGROUND_DETACH leaves the notification shown after leaving the foreground;
            // STOP_FOREGROUND_REMOVE dismisses it.
            int flags = !remove ? Service.STOP_FOREGROUND_DETACH : Service.STOP_FOREGROUND_REMOVE;
            try {
                ServiceCompat.stopForeground(s, flags);
                s.stopSelf();
            } catch (Exception e) {
                Logger.warn(e);
            }
        });
    }

    /**
     * Stop requests made before onCreate has called flushPending are queued in arrival order
     * instead of running.
     */
    public final void runWhenReady(Runnable task) {
        if (ready) {
            task.run();
        } else {
            List tasks = pendingTasks;
            if (tasks == null) {
                tasks = new ArrayList();
                pendingTasks = tasks;
            }
            tasks.add(task);
        }
    }

    public final void flushPending() {
        ready = true;
        List tasks = pendingTasks;
        if (tasks == null) {
            return;
        }
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            Runnable task = (Runnable) it.next();
            task.run();
        }
        pendingTasks.clear();
        pendingTasks = null;
    }

    public final void processItem(ReadAloudItem item) {
        notifier.update(item);

        // A finished item ends the service with its notification removed; unfinished items only
        // refresh the notifier.
        if (item.isFinished()) {
            stopService(true);
        }
    }

}
