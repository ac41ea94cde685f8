/*
 * Background service that plays one stream at a time. onStartCommand reads URL, name and format
 * from the starting intent, remembers the URL, holds a Wi-Fi lock, posts a notification, starts
 * the decoder and requests audio focus; onDestroy reverses these steps. Audio focus callbacks stop
 * the decoder on any loss and restart the remembered URL when focus returns.
 */
package com.brasabex.radio.radioapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class RadioplayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * A fixed ID, so each new start replaces the previous notification and onDestroy cancels the
     * same one.
     */
    int NOTIFICATION_ID = 12345;

    // Parameter
    private static final String EXTRA_STREAM = "com.brasabex.radio.radioapp.stream";

    /**
     * Created in the constructor so it exists before onStartCommand or onAudioFocusChange run.
     */
    private RadioPlayerAACPlayer aacPlayer = null;

    private WifiManager.WifiLock wifilock;

    private String actUrl = "";

    public RadioplayerService() {
        aacPlayer = new RadioPlayerAACPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void lockWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Releasing the previous lock first means repeated starts hold a single lock.
        if (wifilock != null) {
            wifilock.release();
        }
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off, so the stream keeps
        // loading.
        wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "swRadioLock");
        wifilock.acquire();
    }

    private void startMediaPlayer(String url, String name, String format) {

        // The current stream is stopped first; a format other than "mp3" or "aac" leaves the
        // decoder stopped.
        aacPlayer.stop();

        if (format.compareTo("mp3") == 0) {
            aacPlayer.start(url);
        }
        if (format.compareTo("aac") == 0) {
            aacPlayer.start(url);
        }


    }

    private void startNotification(String streamName) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(this.getNotificationIcon())
                .setContentTitle("Beispielradio")
                .setContentText("Wiedergabe " + streamName);

        // Create Pending Intents.
        Intent targetIntent = new Intent(this, RadioPlayer.class);
        // Tapping the notification opens the station list activity; FLAG_UPDATE_CURRENT reuses a
        // matching pending intent and updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(NOTIFICATION_ID, builder.build());
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.notification : R.drawable.notification;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String url = intent.getStringExtra(EXTRA_STREAM);
        String streamName = intent.getStringExtra("com.brasabex.radio.radioapp.streamname");
        String streamFormat = intent.getStringExtra("com.brasabex.radio.radioapp.streamformat");

        // Kept for onAudioFocusChange, which has no intent to read the URL from.
        actUrl = url;
        lockWifi();
        startNotification(streamName);
        startMediaPlayer(url, streamName, streamFormat);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // If the system kills the service, it restarts it with this same intent, so the extras are
        // available again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        aacPlayer.stop();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(NOTIFICATION_ID);
        wifilock.release();
        Toast.makeText(this, "Wiedergabe gestoppt", Toast.LENGTH_LONG).show();

        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback if it was stopped
                if (!aacPlayer.getIsPlaying()) {
                    // Restarts only when stopped, so regaining focus while still playing does not
                    // reconnect.
                    aacPlayer.start(actUrl);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // lost focus for an unbounded amount of time. Stop playback.
                aacPlayer.stop();
                break;
            // Short and duckable losses also fully stop the stream; playback resumes only on a
            // later AUDIOFOCUS_GAIN.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost focus for a short time. Stop playback.
                aacPlayer.stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost focus for a short time. Stop playback.
                aacPlayer.stop();
                break;
        }
    }
}
