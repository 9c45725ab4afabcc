/*
 * Holds one alarm's settings as a plain mutable object and copies all ten fields into and out of a
 * Bundle under alarma_ keys, so an alarm can be passed between screens or restored.
 */
package com.pelsafen.weather.alarmas.model;

import android.os.Bundle;

public class Alarm {
    private int id;
    private String code;
    private String name;
    private String title;
    /**
     * When true, the list row and the notification show a location label instead of the stored
     * name alone.
     */
    private boolean locationEnabled;
    /**
     * Compared with 1 in the notifier to choose the warnings text and the warnings screen.
     */
    private int type;
    private int period;
    private int logic;
    private int timeSlot;
    private boolean active;

    /**
     * Leaves every field at its Java default (0, false or null) for the setters to fill.
     */
    public Alarm() {}

    /**
     * Writes every field, including null strings, so the Bundle constructor reads back the same
     * values.
     */
    public void saveToBundle(Bundle b) {
        b.putInt("alarma_id", id);
        b.putString("alarma_codigo", code);
        b.putString("alarma_nombre", name);
        b.putString("alarma_titulo", title);
        b.putBoolean("alarma_localizacion", locationEnabled);
        b.putInt("alarma_tipo", type);
        b.putInt("alarma_plazo", period);
        b.putInt("alarma_logica", logic);
        b.putInt("alarma_franja", timeSlot);
        b.putBoolean("alarma_activa", active);
    }

    /**
     * A missing key reads as 0, false or null; for example, a Bundle without alarma_id yields id
     * 0.
     */
    public Alarm(Bundle b) {
        this.id = b.getInt("alarma_id");
        this.code = b.getString("alarma_codigo");
        this.name = b.getString("alarma_nombre");
        this.title = b.getString("alarma_titulo");
        this.locationEnabled = b.getBoolean("alarma_localizacion");
        this.type = b.getInt("alarma_tipo");
        this.period = b.getInt("alarma_plazo");
        this.logic = b.getInt("alarma_logica");
        this.timeSlot = b.getInt("alarma_franja");
        this.active = b.getBoolean("alarma_activa");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getLogic() {
        return logic;
    }

    public void setLogic(int logic) {
        this.logic = logic;
    }

    public int getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(int timeSlot) {
        this.timeSlot = timeSlot;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean useLocation) {
        this.locationEnabled = useLocation;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
