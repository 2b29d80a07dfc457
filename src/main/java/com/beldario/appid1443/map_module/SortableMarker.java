package com.beldario.appid1443.map_module;

import java.util.HashMap;

/**
 * Marker wrapper whose order depends on the static sortMode, which all instances share.
 */
public class SortableMarker implements Comparable {

    final String sortTag = "MarkersSorted";
    public HashMap<String, String> data;
    public float distance = 0;
    public static int sortMode = 0; // 0 = by distance; 1 = by name
    private boolean pinned = false;

    public SortableMarker(HashMap<String, String> dat, float dist, boolean pinn) {
        this.data = dat;
        this.distance = dist;
        this.pinned = pinn;
    }

    @Override
    public int compareTo(Object obj) {
        SortableMarker marker = (SortableMarker) obj;
        // A pinned marker is greater than an unpinned one; two of a kind compare as below.
        if (pinned != marker.pinned) {
            return pinned ? 1 : -1;
        } else {
            if (sortMode == 1 && marker.data.get("name") != null && data.get("name") != null) {
                // Arguments are reversed, so names sort Z to A; if either name is null, distance
                // is used.
                return marker.data.get("name").compareToIgnoreCase(data.get("name"));
            } else {
                // Also reversed: the larger distance comes first.
                return Float.compare(marker.distance, distance);
            }
        }
    }
}
