package com.teldedex.taxinapoli.classes.network.gcm;

// Constants used during GCM context exchange

public class QuickstartPreferences {

    // GCM registration that has occurred

    public static final String REGISTRATION_COMPLETE    = "registrationComplete";

    // GCM token transmission status

    public static final String SENT_TOKEN_TO_SERVER     = "sentTokenToServer";

    // Static counter used to track the number of messages

    private static int badgeCount = 0;

    // Assign the new badge count

    public static void setBadgeCount(int value) {

        // Assign the new badge count

        badgeCount = value;
    }

    // Return the badge count

    public static int getBadgeCount() {

        // Return the badge count

        return badgeCount; }
}
