/*
 * Holds a named place as latitude and longitude doubles plus a display name; the coordinates read
 * 0.0 and the name null until set.
 */
package com.beldario.appid1443.map_module.model;

public class MapLocation {
	private double latitude,longitude;
	private String name;
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getName() {
		return name;
	}
}
