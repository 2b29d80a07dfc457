/*
 * Mutable holder for one map point, with its coordinates, name, description, favorite flag, icon
 * URL and link URL, each read and written through its own accessor with no checks. Unset
 * coordinates read as 0.0, unset strings as null, and favorite starts false.
 */
package com.beldario.appid1443.map_module.model;

public class MapPoint {

	private double latitude;
	private double longitude;
	
	private String name;
	private String description;
	private boolean favorite;
	private String iconUrl;
	private String url;
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getDescription() {
		return description;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getUrl() {
		return url;
	}
	public boolean isFavorite() {
		return favorite;
	}
	
}
