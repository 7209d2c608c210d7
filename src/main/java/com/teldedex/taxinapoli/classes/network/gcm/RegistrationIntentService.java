package com.teldedex.taxinapoli.classes.network.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.teldedex.taxinapoli.classes.network.Network;

/**
 * Gets the push token of this install and hands it to the service, so that ride updates can be
 * pushed to the user who is logged in. Started by MainActivity after the profile sync.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String token;
        try {
            // The package name stands as the sender the token is issued for.
            token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (Exception ex) {
            System.out.println("RegistrationIntentService -> token error: " + ex.getMessage());
            tokenSent(false);
            return;
        }

        // The handler runs on the main looper, so this thread does not wait for it.
        Network.service(getApplicationContext()).synchronizeGCMToken(token, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                tokenSent(success);
            }

            @Override
            public void onError(Exception ex) {
                tokenSent(false);
            }
        });
    }

    private void tokenSent(boolean sent) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
