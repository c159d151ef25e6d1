/*
 * Stand-in for the service entry of the Google Play services credential provider: it only holds,
 * in the manifest, the meta-data that names CredentialProviderPlayServicesImpl to androidx.credentials.
 */
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CredentialProviderMetadataHolder extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
