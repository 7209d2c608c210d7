// Stand-in for Google's GCM client com.google.android.gms.iid.InstanceID (not served): one push
// token per install, a random UUID kept in SharedPreferences, whatever the entity and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFERENCES = "com.google.android.gms.iid.InstanceID";
    private static final String TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** Declares IOException like the real call (which can fail on the network); this one does not. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(TOKEN, token).commit();
            }
            return token;
        }
    }
}
