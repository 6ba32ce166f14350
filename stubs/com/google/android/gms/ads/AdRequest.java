package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request and its builder.
 */
public class AdRequest {

    public static class Builder {

        /**
         * The device id is ignored; the SDK's builder records it to mark that device for test ads.
         */
        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
