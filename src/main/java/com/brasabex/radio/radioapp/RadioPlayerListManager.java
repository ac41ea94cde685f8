/*
 * Downloads the station catalogue as XML and turns each station element into a
 * RadioStationListItem. The catalogue address comes from the "stationsurl" entry in the shared
 * preferences file, falling back to a built-in address. getStationList clears the list and
 * downloads again on every call, and the constructor calls it once, so isStationInListByCode works
 * on the latest download.
 */
package com.brasabex.radio.radioapp;

import android.content.Context;
import android.os.StrictMode;

import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RadioPlayerListManager {
    /**
     * The same list object is reused across downloads, so a caller holding it sees it cleared and
     * refilled by later getStationList calls on this manager.
     */
    private LinkedList<RadioStationListItem> stationList = new LinkedList<RadioStationListItem>();   // Liste aller angezeigten Sender (Favoriten und Standards)
    private Context context = null;

    RadioPlayerListManager(Context context) {
        this.context = context;
        getStationList();
    }

    public LinkedList<RadioStationListItem> getStationList() {
        stationList.clear();
        readXmlStationList();
        return stationList;
    }

    public Boolean isStationInListByCode(String code) {
        Boolean found = false;

        ListIterator<RadioStationListItem> slIterator = stationList.listIterator();
        while(slIterator.hasNext()) {
            RadioStationListItem tmpItem = slIterator.next();
            // Exact, case-sensitive match; the scan continues after a hit, and an empty list gives
            // false.
            if (tmpItem.getCode().compareTo(code) == 0) {
                found = true;
            }
        }

        return found;
    }

    private void readXmlStationList() {
        // Zwingend notwendig, um die im NetworkOnMainThread-Protokoll folgenden Exceptions zu verhindern
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permitting all operations lets the download run on the calling thread, which is the UI
        // thread when the activity calls in, without StrictMode throwing.
        StrictMode.setThreadPolicy(policy);

        try {
            new RadioPlayerFavlistManager(context);

            RadioPlayerTokenManager tokenManager = new RadioPlayerTokenManager(context);
            tokenManager.readTokenFromFile();

            // A stored "stationsurl" preference replaces the built-in address.
            final URL url = new URL(context.getSharedPreferences(RadioPlayerFavlistManager.PREFS_NAME, Context.MODE_PRIVATE)
                    .getString("stationsurl", "http://www.radio.example/android/app20/streams/stations.xml"));

            final URLConnection conn = url.openConnection();
            final DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
            // Entitäten aus dem heruntergeladenen XML nicht auflösen
            dbFac.setExpandEntityReferences(false);
            final DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

            final Document doc = docBuilder.parse(conn.getInputStream());

            // Each station element must contain standard, name, url, code, format and id children;
            // only the first of each is read.
            final NodeList nl = doc.getElementsByTagName("station");

            for (int i = 0; i < nl.getLength(); i++) {
                final Element element = (Element) nl.item(i);

                NodeList n_standard = element.getElementsByTagName("standard");
                Element e_standard = (Element) n_standard.item(0);
                // A missing child makes item(0) null and this call throws, which ends the loop in
                // the catch below and keeps the stations already added.
                String str_standard = e_standard.getTextContent();

                NodeList n_name = element.getElementsByTagName("name");
                Element e_name = (Element) n_name.item(0);
                String str_name = e_name.getTextContent();

                NodeList n_url = element.getElementsByTagName("url");
                Element e_url = (Element) n_url.item(0);
                String str_url = e_url.getTextContent();

                NodeList n_code = element.getElementsByTagName("code");
                Element e_code = (Element) n_code.item(0);
                String str_code = e_code.getTextContent();

                NodeList n_format = element.getElementsByTagName("format");
                Element e_format = (Element) n_format.item(0);
                String str_format = e_format.getTextContent();

                NodeList n_id = element.getElementsByTagName("id");
                Element e_id = (Element) n_id.item(0);
                String str_id = e_id.getTextContent();

                RadioStationListItem tempStation = new RadioStationListItem();

                // The id text must be a decimal integer such as "7"; any other text throws
                // NumberFormatException and stops parsing in the same way.
                tempStation.setId(Integer.valueOf(str_id));
                tempStation.setName(str_name);
                tempStation.setUrl(str_url);
                // The standard flag becomes the enabled value, which the activity compares with
                // "1" and "0".
                tempStation.setEnabled(str_standard);
                tempStation.setCode(str_code);
                tempStation.setFormat(str_format);

                stationList.add(tempStation);
            }}
            catch (final Exception ex) {
            // Network, parse and data errors are only printed, so a failed download leaves an
            // empty or partial list rather than reporting an error to the caller.
            ex.printStackTrace();
        }
    }
}
