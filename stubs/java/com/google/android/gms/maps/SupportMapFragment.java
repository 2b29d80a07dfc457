// Stand-in for Google Play services maps (not served by any registry): a plain support Fragment; the app only
// holds and removes it.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

    public SupportMapFragment() {
    }
}
