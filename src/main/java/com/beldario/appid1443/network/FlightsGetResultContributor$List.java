package com.beldario.appid1443.network;

import java.util.ArrayList;

public class FlightsGetResultContributor$List extends ArrayList<FlightsGetResultContributor> {
}
