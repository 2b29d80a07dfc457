// Stand-in for Google Play services ads (not served by any registry): ad events; the stand-ins never fire them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
