package com.brasabex.radio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radioserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StationServer server;
    private SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        server = new StationServer(new File("stubs"));
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences.dat", 0);
        preferences.edit().putString("stationsurl", StationServer.STATIONS_URL).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static RadioPlayer start() {
        return Robolectric.buildActivity(RadioPlayer.class).setup().get();
    }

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

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addCode(RadioPlayer activity, String code, int which) {
        shadowOf(activity).clickMenuItem(R.id.add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        click(which);
    }

    @Test
    public void startShowsStandardStationsWithPlayIconAndKeepsToken() {
        RadioPlayer activity = start();

        assertEquals(Arrays.asList("Beispielradio Eins", "Beispielradio Zwei"), labels(activity));
        for (Button button : buttons(activity)) {
            assertEquals(R.drawable.play, shadowOf(button.getCompoundDrawables()[2]).getCreatedFromResId());
        }
        assertTrue(server.requests.contains("/stations.xml"));
        String token = preferences.getString("token", null);
        assertTrue(token.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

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

        click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addKnownCodeShowsItsStationAndKeepsIt() {
        RadioPlayer activity = start();

        addCode(activity, "stadt42", AlertDialog.BUTTON_POSITIVE);

        List<String> expected = Arrays.asList("Beispielradio Eins", "Beispielradio Zwei", "Stadtfunk");
        assertEquals(expected, labels(activity));
        assertEquals(expected, labels(start()));
    }

    @Test
    public void addUnknownOrEmptyCodeShowsToastAndCancelChangesNothing() {
        RadioPlayer activity = start();

        addCode(activity, "gibtsnicht", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ein Radiosender mit dem Code gibtsnicht konnte nicht gefunden werden!",
                ShadowToast.getTextOfLatestToast());
        addCode(activity, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ein Radiosender mit dem Code  konnte nicht gefunden werden!", ShadowToast.getTextOfLatestToast());
        addCode(activity, "stadt42", AlertDialog.BUTTON_NEGATIVE);

        assertEquals(2, labels(activity).size());
        assertEquals("", preferences.getString("favlist", ""));
    }

    @Test
    public void longPressRemovesFavouriteAfterAskingAndStandardStationsHaveNone() {
        preferences.edit().putString("favlist", "stadt42|").commit();
        RadioPlayer activity = start();
        List<Button> buttons = buttons(activity);
        assertFalse(buttons.get(0).isLongClickable());

        buttons.get(2).performLongClick();
        assertEquals("Station löschen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, labels(activity).size());

        buttons.get(2).performLongClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Beispielradio Eins", "Beispielradio Zwei"), labels(activity));
        assertEquals("", preferences.getString("favlist", null));
    }

    @Test
    public void refreshStopsPlaybackAndReadsChangedList() throws Exception {
        RadioPlayer activity = start();
        buttons(activity).get(0).performClick();

        File changed = folder.newFile("stations.xml");
        String list = new String(Files.readAllBytes(new File("stubs/stations.xml").toPath()), "UTF-8");
        Files.write(changed.toPath(), list.replace("Beispielradio Zwei", "Beispielradio Neu").getBytes("UTF-8"));
        server.stop();
        server = new StationServer(folder.getRoot());
        shadowOf(activity).clickMenuItem(R.id.refresh);

        assertEquals(RadioplayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Arrays.asList("Beispielradio Eins", "Beispielradio Neu"), labels(activity));
        assertEquals("Die Senderliste wurde neu vom Server geladen", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        buttons(activity).get(0).performClick();
        assertEquals("Beispielradio Eins", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra("com.brasabex.radio.radioapp.streamname"));
    }
}
