/*
 * Activity that shows one button per radio station and starts or stops the playback service when a
 * button is tapped. drawComponents downloads the station list through RadioPlayerListManager and
 * filters it by the stored favourite codes. onClick and onLongClick map a tapped view back to its
 * station by comparing view IDs with station IDs, so each button's ID must equal its station ID.
 * The stream chosen in onClick is kept in fields, which startService hands to RadioplayerService
 * as intent extras. The menu adds favourites by code, shows contact info and reloads the list.
 */
package com.brasabex.radio.radioapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.ListIterator;


public class RadioPlayer extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener {

    /**
     * 1 after this activity last started the service, 0 after it last stopped it; onClick uses it
     * to choose between stopping and starting.
     */
    private int isPlaying = 0;  // ist gerade ein Stream im Player?

    private String url = "";            // Url des gerade aktiven Streams
    private String streamName = "";     // Name des gerade aktiven Streams
    private String streamFormat = "";   // Format des gerade aktiven Streams
    private int playingStreamId = 0;    // ID des gerade aktiven Streams innerhalb der App

    private static Context context;    // App-Context
    private RadioPlayerTokenManager tokenManager;

    /**
     * Replaced on every drawComponents call; the click handlers search it, so it must be the list
     * the current buttons were built from.
     */
    private LinkedList<RadioStationListItem> stationList = new LinkedList<RadioStationListItem>();   // Liste aller angezeigten Sender (Favoriten und Standards)
    private RadioPlayerListManager stationListManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio_player);

        // Stored before the managers are built because they, and the dialog callbacks below, read
        // preferences through it.
        context = getApplicationContext();

        tokenManager = new RadioPlayerTokenManager(context);
        // Constructing the list manager already downloads the station list once; drawComponents
        // downloads it again.
        stationListManager = new RadioPlayerListManager(context);

        drawComponents();

        // Wenn ein Stream aktiv war bei Neudarstellung der Buttons, wieder ein Stop-Symbol anzeigen
        if (playingStreamId > 0) {
            Button tempBtn = findViewById(playingStreamId);
            tempBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.stop,0);
        }
    }

    // Erzeugt die Menüleiste
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    // Zeichnet alle Buttons und ihre Beschriftungen.
    // Basiert auf der gespeicherten Stationsliste und der Favoriten
    private void drawComponents() {

        LinearLayout Mainframe = findViewById(R.id.linearLayoutScrollArea);
        Mainframe.removeAllViews();                                 // Alles aus der Anzeige löschen

        // Each call fetches the station XML from the network, so redrawing after an add, delete or
        // refresh reflects the server's current list.
        stationList = stationListManager.getStationList();          // Stationsliste neu einlesen

        ListIterator<RadioStationListItem> slIterator = stationList.listIterator();
        while(slIterator.hasNext()) {
            RadioPlayerFavlistManager favlistManager = new RadioPlayerFavlistManager(context);

            RadioStationListItem tempListItem = slIterator.next();
            Button tempBtn = new Button(this);

            LinearLayout.LayoutParams tempBtnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // The station ID from the XML becomes the view ID, which is how onClick, onLongClick
            // and resetButtons find the station behind a button.
            tempBtn.setId(tempListItem.getId());
            // 50 scaled pixels are converted to device pixels for the minimum button height.
            tempBtn.setMinHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics()));
            tempBtn.setTextColor(Color.rgb(46,45,115));
            tempBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tempBtn.setBackgroundColor(Color.rgb(255,255,255));
            tempBtn.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

            tempBtnParams.gravity = Gravity.START;

            tempBtn.setLayoutParams(tempBtnParams);

            tempBtn.setText(tempListItem.getName());
            tempBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.play,0);
            tempBtn.setOnClickListener(this); // Listener anhängen

            // Only stations whose enabled flag is "0" get the delete-on-long-press handler; these
            // are the ones that appear only as favourites.
            if (tempListItem.getEnabled().compareTo("0") == 0) {
                tempBtn.setOnLongClickListener(this); // Listener anhängen
            }

            // A station is shown if its flag is "1" or its code is stored as a favourite; for
            // example, a flag "0" station with code "abc" appears only after "abc" was added
            // through the menu.
            if (tempListItem.getEnabled().compareTo("1") == 0 || favlistManager.stationFoundInFavList(tempListItem.getCode())) {
                Mainframe.addView(tempBtn);
            }
        }

    }

    // Startet den Radioplayerservice (Wiedergabe starten)
    private void startService() {

        // The service reads these three extras in onStartCommand, so url, streamName and
        // streamFormat must be set, as onClick does, before this is called.
        Intent serviceIntent = new Intent(getBaseContext(), RadioplayerService.class);
        serviceIntent.putExtra("com.brasabex.radio.radioapp.stream",url);
        serviceIntent.putExtra("com.brasabex.radio.radioapp.streamname",streamName);
        serviceIntent.putExtra("com.brasabex.radio.radioapp.streamformat",streamFormat);
        Toast.makeText(this, "Starte Wiedergabe " + streamName + "...", Toast.LENGTH_LONG).show();
        startService(serviceIntent);

        // Erledigt Generierung und Speicherung des Tokens, sofern kein Token bei der Instanziierung des Objekts erkannt wurde.
        tokenManager.generateToken();
    }

    private void stopService() {
        Intent serviceIntent = new Intent(getBaseContext(), RadioplayerService.class);
        stopService(serviceIntent);
    }

    // Generiert Play-Symbol auf jedem Button
    private void resetButtons() {
        // Every station ID is looked up; stations filtered out of the view have no button and
        // return null, which the check skips.
        ListIterator<RadioStationListItem> slIterator = stationList.listIterator();
        while(slIterator.hasNext()) {
            RadioStationListItem tempListItem = slIterator.next();
            Button tempBtn = findViewById(tempListItem.getId());
            if (tempBtn != null) {
                tempBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.play,0);
            }
        }
    }

    // Steuert die für die Menüleiste generierten Buttons
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Shows a contact dialog whose only button dismisses it.
        if (id == R.id.info) {

            AlertDialog alertDialog;

            alertDialog = new AlertDialog.Builder(RadioPlayer.this).create();
            alertDialog.setTitle("Info");
            alertDialog.setMessage("Kontakt: Beispielradio e. V.\nPostfach 0000\n00000 Musterstadt\nVertreten durch:\nMax Mustermann\nKontakt:\nTelefon: \t00000/000000\nE-Mail: \tinfo@radio.example\n\n\nDiese App wurde entwickelt von Erika Musterfrau \n(developer@radio.example)");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

            return true;
         }

        if (id == R.id.add) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bitte geben Sie den Stationscode ein:");

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Building this manager downloads the station list, so the entered code is
                    // checked against the server's current list and must match a station code
                    // exactly.
                    RadioPlayerListManager tempListManager = new RadioPlayerListManager(context);
                    RadioPlayerFavlistManager favListManager = new RadioPlayerFavlistManager(context);
                    String newStationCode = input.getText().toString();
                    if (tempListManager.isStationInListByCode(newStationCode)) {
                        // addRadioStream ignores a code already in the favourite list, so entering
                        // the same code twice stores it once.
                        favListManager.addRadioStream(newStationCode);
                        drawComponents();
                    } else {
                        Toast.makeText(context, "Ein Radiosender mit dem Code " + newStationCode + " konnte nicht gefunden werden!", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

            return true;
        }

        if (id == R.id.refresh) {
            // Playback is stopped before reloading because the rebuilt buttons all show the play
            // icon again.
            stopService();
            isPlaying = 0;
            drawComponents();
            Toast.makeText(this, "Die Senderliste wurde neu vom Server geladen", Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onLongClick(View v) {

        // The loop does not stop at the first match, so every station with the pressed view's ID
        // opens a dialog.
        ListIterator<RadioStationListItem> slIterator = stationList.listIterator();
        while(slIterator.hasNext()) {
            RadioStationListItem tempListItem = slIterator.next();
            if(tempListItem.getId() == v.getId()) {
                final String itemCode = tempListItem.getCode();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Station löschen?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RadioPlayerFavlistManager favListManager = new RadioPlayerFavlistManager(context);
                        // The trailing separator makes only a whole entry match: with a stored
                        // list "a|b|" and code "a", "|a|b|" becomes "|b|" and then "b|" after the
                        // leading separator is dropped.
                        favListManager.removeRadioStream(itemCode + "|");
                        drawComponents();
                    }
                });
                builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }

        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Sender klicken -> anfangen zu streamen

        ListIterator<RadioStationListItem> slIterator = stationList.listIterator();
        while(slIterator.hasNext()) {
            RadioStationListItem tempListItem = slIterator.next();
            if(tempListItem.getId() == v.getId()) {

                // While a stream is playing, tapping any station button stops playback instead of
                // switching stations; a second tap then starts the tapped one.
                if (isPlaying == 1) {
                    stopService();
                    isPlaying = 0;
                    resetButtons();
                    playingStreamId = 0;
                } else {
                    url = tempListItem.getUrl();
                    streamName = tempListItem.getName();
                    streamFormat = tempListItem.getFormat();

                    // Remembered so onCreate can show the stop icon on this button again.
                    playingStreamId = tempListItem.getId();

                    startService();
                    isPlaying = 1;
                    // All icons are reset to play first, then only the tapped button gets the stop
                    // icon.
                    resetButtons();

                    Button tempBtn = findViewById(tempListItem.getId());
                    tempBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.stop,0);

                }
            }
        }
    }
}
