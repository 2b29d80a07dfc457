// Stand-in for Google Play services ads (not served by any registry): an ad request; carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    AdRequest() {
    }
}
