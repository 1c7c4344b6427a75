/*
 * Holds one point record: a numeric id, a latitude and longitude kept as text, and a distance
 * value, each with a plain getter and setter. Nothing here parses the coordinates or computes the
 * distance; callers fill in every field.
 */
package com.melvelin.bean;

/**
 * A stored map point and its distance (metres) from a given position.
 */
public class BeanTPoint {

    private long id;
    private String lat;
    private String lng;
    private double distance;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
