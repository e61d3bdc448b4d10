// Stand-in for the Google Mobile Ads SDK's AdRequest: nothing is ever sent, so a request carries
// no data and test device ids are accepted and ignored.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
