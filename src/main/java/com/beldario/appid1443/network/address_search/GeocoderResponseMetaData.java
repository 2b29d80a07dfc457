/*
 * Holds the request, found and results values of a geocoder response's metadata as strings, with
 * one getter and one setter each; every value stays null until its setter runs.
 */
package com.beldario.appid1443.network.address_search;

public class GeocoderResponseMetaData {
    private String request;
    private String found;
    private String results;

    public String getFound() {
        return this.found;
    }

    public String getRequest() {
        return this.request;
    }

    public String getResults() {
        return this.results;
    }

    public void setFound(String found) {
        this.found = found;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResults(String results) {
        this.results = results;
    }
}
