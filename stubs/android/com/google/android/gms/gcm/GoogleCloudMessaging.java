// Stand-in for Google's GCM client com.google.android.gms.gcm.GoogleCloudMessaging (not served):
// only the token scope used with InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
