/*
 * Drives RadioPlayer and RadioplayerService under Robolectric against a StationServer on a fixed
 * local port. The tests check the station buttons, the menu dialogs, favourites kept in
 * preferences, and playback through the service with its notification, Wi-Fi lock and audio focus.
 * Before each test the server starts on the stubs folder and the stations URL preference points at
 * it. After each test the server held in the field is stopped, so a test that swaps servers must
 * store the new one there. Helpers read buttons in layout order, press dialog buttons and then run
 * pending main-looper work, and start the service with the intent the activity queued.
 */
package com.brasabex.radio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import radioserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    /**
     * Each test gets a fresh directory, deleted afterwards, from which an edited station list can
     * be served.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced mid-test in refreshStopsPlaybackAndReadsChangedList; stopServer stops whichever
     * instance the field holds at that point.
     */
    private StationServer server;
    private SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        // The port is fixed, so the previous test's server must already be stopped, which
        // stopServer ensures.
        server = new StationServer(new File("stubs"));
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences.dat", Context.MODE_PRIVATE);
        // Written synchronously before any activity is built, so every start() sees the local URL.
        preferences.edit().putString("stationsurl", StationServer.STATIONS_URL).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static RadioPlayer start() {
        // setup() runs the lifecycle through resume and visible, so the station buttons exist when
        // this returns.
        return Robolectric.buildActivity(RadioPlayer.class).setup().get();
    }

    /**
     * Returns the buttons in layout order, so index 0 is the first station shown; every child is
     * cast to Button.
     */
    private static List<Button> buttons(RadioPlayer activity) {
        LinearLayout area = (LinearLayout) activity.findViewById(R.id.linearLayoutScrollArea);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            buttons.add((Button) area.getChildAt(i));
        }
        return buttons;
    }

    private static List<String> labels(RadioPlayer activity) {
        List<String> labels = new ArrayList<>();
        for (Button button : buttons(activity)) {
            labels.add(button.getText().toString());
        }
        return labels;
    }

    /**
     * which is AlertDialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL; idling the main looper runs the
     * work the click posted, such as dismissing the dialog, before the caller asserts.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the add dialog from the options menu, types code into its view, which must be an
     * EditText, then presses which.
     */
    private static void addCode(RadioPlayer activity, String code, int which) {
        shadowOf(activity).clickMenuItem(R.id.add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        click(which);
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable; its source resource id lets
     * tests compare it with R.drawable.play or R.drawable.stop.
     */
    private static int icon(Button button) {
        return shadowOf(button.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    // Runs the service as Android would for the intent that the activity started it with.
    private static ServiceController<RadioplayerService> startedService() {
        // getNextStartedService removes the intent from the queue, so each call consumes one
        // start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and startId 1, as for a first start.
        return Robolectric.buildService(RadioplayerService.class, intent).create().startCommand(0, 1);
    }

    private static Object system(String name) {
        return RuntimeEnvironment.getApplication().getSystemService(name);
    }

    // Waits for the player's thread to ask the server for a stream; fails after 5 s.
    private void awaitRequests(String path, int count) throws InterruptedException {
        // 100 tries of 50 ms give the 5 s limit, and the loop ends early once path has been
        // requested count times. requests is a CopyOnWriteArrayList, so counting it here does not
        // throw while the server thread appends to it.
        for (int i = 0; i < 100 && Collections.frequency(server.requests, path) < count; i++) {
            Thread.sleep(50);
        }
        // If the wait ran out, this reports the actual count; a count above the expected one also
        // fails.
        assertEquals(count, Collections.frequency(server.requests, path));
    }

    @Test
    public void startShowsStandardStationsWithPlayIconAndKeepsToken() {
        RadioPlayer activity = start();

        assertEquals(Arrays.asList("Beispielradio Eins", "Beispielradio Zwei"), labels(activity));
        for (Button button : buttons(activity)) {
            assertEquals(R.drawable.play, icon(button));
        }
        assertTrue(server.requests.contains("/stations.xml"));
        String token = preferences.getString("token", null);
        // The token must be a lowercase UUID in 8-4-4-4-12 hex form, the form UUID.toString
        // produces.
        assertTrue(token.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

        // A second launch with the same preferences must reuse the stored token, not create a new
        // one.
        start();
        assertEquals(token, preferences.getString("token", null));
    }

    @Test
    public void infoShowsContactDialogThatOkCloses() {
        RadioPlayer activity = start();

        shadowOf(activity).clickMenuItem(R.id.info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Kontakt: Beispielradio e. V."));

        // The contact dialog's OK is its neutral button, and pressing it must close the dialog.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addKnownCodeShowsItsStationAndKeepsIt() {
        RadioPlayer activity = start();

        addCode(activity, "stadt42", AlertDialog.BUTTON_POSITIVE);

        List<String> expected = Arrays.asList("Beispielradio Eins", "Beispielradio Zwei", "Stadtfunk");
        assertEquals(expected, labels(activity));
        // A fresh activity reads favourites back from preferences, so the added station must
        // survive a restart.
        assertEquals(expected, labels(start()));
    }

    @Test
    public void addUnknownOrEmptyCodeShowsToastAndCancelChangesNothing() {
        RadioPlayer activity = start();

        addCode(activity, "gibtsnicht", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ein Radiosender mit dem Code gibtsnicht konnte nicht gefunden werden!",
                ShadowToast.getTextOfLatestToast());
        addCode(activity, "", AlertDialog.BUTTON_POSITIVE);
        // With an empty code the message holds two adjacent spaces where the code would go.
        assertEquals("Ein Radiosender mit dem Code  konnte nicht gefunden werden!", ShadowToast.getTextOfLatestToast());
        // A known code confirmed with the negative button must not be added.
        addCode(activity, "stadt42", AlertDialog.BUTTON_NEGATIVE);

        assertEquals(2, labels(activity).size());
        // Neither failed lookups nor cancel may write favlist.
        assertEquals("", preferences.getString("favlist", ""));
    }

    @Test
    public void longPressRemovesFavouriteAfterAskingAndStandardStationsHaveNone() {
        // favlist holds codes each followed by a pipe; this one entry gives a third button after
        // the two standard stations.
        preferences.edit().putString("favlist", "stadt42|").commit();
        RadioPlayer activity = start();
        List<Button> buttons = buttons(activity);
        // Standard stations are not long-clickable, so they offer no removal.
        assertFalse(buttons.get(0).isLongClickable());

        buttons.get(2).performLongClick();
        assertEquals("Station löschen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Declining the question must leave all three buttons in place.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, labels(activity).size());

        buttons.get(2).performLongClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Beispielradio Eins", "Beispielradio Zwei"), labels(activity));
        // Removing the only favourite leaves favlist stored as an empty string, not absent.
        assertEquals("", preferences.getString("favlist", null));
    }

    @Test
    public void refreshStopsPlaybackAndReadsChangedList() throws Exception {
        RadioPlayer activity = start();
        // Starts playback so that the refresh has a running service to stop.
        buttons(activity).get(0).performClick();

        File changed = folder.newFile("stations.xml");
        String list = new String(Files.readAllBytes(new File("stubs/stations.xml").toPath()), "UTF-8");
        // Only the second station's name changes, so the new labels show that the list was fetched
        // again.
        Files.write(changed.toPath(), list.replace("Beispielradio Zwei", "Beispielradio Neu").getBytes("UTF-8"));
        // The old server must release the fixed port before the new one binds it.
        server.stop();
        server = new StationServer(folder.getRoot());
        shadowOf(activity).clickMenuItem(R.id.refresh);

        assertEquals(RadioplayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Arrays.asList("Beispielradio Eins", "Beispielradio Neu"), labels(activity));
        assertEquals("Die Senderliste wurde neu vom Server geladen", ShadowToast.getTextOfLatestToast());

        // Emptying the queue makes the next started service the one caused by this tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        buttons(activity).get(0).performClick();
        assertEquals("Beispielradio Eins", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra("com.brasabex.radio.radioapp.streamname"));
    }

    @Test
    public void tapPlaysAacAndMp3StationThroughService() throws Exception {
        RadioPlayer activity = start();
        NotificationManager notifications = (NotificationManager) system(Context.NOTIFICATION_SERVICE);
        // Each row holds the label, the format handed to the service, and the stream path on the
        // server.
        String[][] stations = {{"Beispielradio Eins", "aac", "/streams/eins.aac"},
                {"Beispielradio Zwei", "mp3", "/streams/zwei.mp3"}};
        for (int i = 0; i < 2; i++) {
            Button button = buttons(activity).get(i);
            button.performClick();
            // peek leaves the intent queued, so startedService can consume it below.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            assertEquals("http://127.0.0.1:18080" + stations[i][2], intent.getStringExtra("com.brasabex.radio.radioapp.stream"));
            assertEquals(stations[i][0], intent.getStringExtra("com.brasabex.radio.radioapp.streamname"));
            assertEquals(stations[i][1], intent.getStringExtra("com.brasabex.radio.radioapp.streamformat"));
            assertEquals("Starte Wiedergabe " + stations[i][0] + "...", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.stop, icon(button));

            ServiceController<RadioplayerService> service = startedService();
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Wiedergabe " + stations[i][0], shadowOf(notification).getContentText());
            assertEquals(RadioPlayer.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            // The player thread must request the stream exactly once, which shows the service
            // began reading it.
            awaitRequests(stations[i][2], 1);

            // The second tap stops playback, and destroy ends the service before the next station
            // is tried.
            button.performClick();
            service.destroy();
        }
    }

    @Test
    public void secondTapStopsServiceAndItsNotification() {
        RadioPlayer activity = start();
        buttons(activity).get(1).performClick();
        ServiceController<RadioplayerService> service = startedService();
        // A new screen (as after turning the device) starts another station while the service runs.
        buttons(start()).get(0).performClick();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The running service receives the second intent with startId 2 and must ask to have it
        // redelivered.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(second, 0, 2));

        // A tap on the original screen must stop the service and reset every icon there to play.
        buttons(activity).get(0).performClick();
        assertEquals(RadioplayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        for (Button button : buttons(activity)) {
            assertEquals(R.drawable.play, icon(button));
        }
        service.destroy();
        // Destroying the service must release every Wi-Fi lock and remove its notification.
        assertEquals(0, shadowOf((WifiManager) service.get().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertTrue(shadowOf((NotificationManager) system(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals("Wiedergabe gestoppt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void focusLossStopsAndGainRestartsSameStream() throws Exception {
        buttons(start()).get(0).performClick();
        ServiceController<RadioplayerService> service = startedService();
        AudioManager audio = (AudioManager) system(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // The service itself must be the listener that the last focus request registered.
        assertEquals(service.get(), listener);
        awaitRequests("/streams/eins.aac", 1);

        // Each loss kind followed by a gain must request the same stream again: i + 2 counts the
        // first request plus one per round, e.g. 2 after the first loss.
        int[] losses = {AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK};
        for (int i = 0; i < losses.length; i++) {
            listener.onAudioFocusChange(losses[i]);
            listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            awaitRequests("/streams/eins.aac", i + 2);
        }

        service.destroy();
        // Destroy must abandon focus with the same listener it requested focus with.
        assertEquals(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
