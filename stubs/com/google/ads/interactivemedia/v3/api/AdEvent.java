/* Stand-in for the IMA ads SDK, which does not resolve here: the types the app's ad listener reads. */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    /**
     * Only three event types, unlike IMA's longer list.
     */
    enum AdEventType {
        ALL_ADS_COMPLETED,
        CONTENT_RESUME_REQUESTED,
        STARTED
    }
}
