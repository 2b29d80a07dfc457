/*
 * Model for one flight-search result. Gson-parsed meta and proposals are held as raw collections,
 * and unknown JSON fields are ignored when Jackson binds it. The nested List gives a concrete
 * class literal for a list of results, which the request type needs because generic types are
 * erased.
 */
package com.beldario.appid1443.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FlightsGetResultContributor {

    public LinkedTreeMap meta;
    public ArrayList proposals;

    public static class List extends ArrayList<FlightsGetResultContributor> {
    }
}
