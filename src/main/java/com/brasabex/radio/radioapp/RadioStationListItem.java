/*
 * Holds one station's fields with plain getters and setters; every field starts at 0 or the empty
 * string, so an item whose setters were never called returns those values rather than null.
 */
package com.brasabex.radio.radioapp;

// Ein Sender aus der Stationsliste des Servers
public class RadioStationListItem {
    private int id = 0;
    private String name = "";
    private String url = "";
    private String enabled = "";    // "1" = Standardsender, "0" = nur als Favorit
    private String code = "";
    private String format = "";

    public int getId() {
        return id;
    }

    /**
     * Setters take any value unchecked, including null, which then replaces the empty default.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
