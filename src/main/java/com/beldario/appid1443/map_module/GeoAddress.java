/*
 * One geocoder or address-table hit: the address text and its coordinates. The coordinates stay
 * null until set, so a reader that unboxes them needs a parsed point.
 */
package com.beldario.appid1443.map_module;

public class GeoAddress {
	private Double latitude, longitude;
	private String address;

	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
