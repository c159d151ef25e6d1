/*
 * Stand-in for the Google Play services credential provider of androidx.credentials (Google's
 * sign-in service is absent here). The manifest declares it under CredentialProviderMetadataHolder,
 * where the library looks for providers. It answers a Sign in with Google request with a Google ID
 * token credential for the device's account (made on the device at the first sign-in and kept): the
 * token is an unsigned JWT naming the request's server client id and nonce.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

public class CredentialProviderPlayServicesImpl implements CredentialProvider
{
    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice()
    {
        // Always true here, whereas the library's provider reports whether Google Play services is
        // usable on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback)
    {
        for (CredentialOption option : request.getCredentialOptions())
        {
            if (option instanceof GetSignInWithGoogleOption)
            {
                GetSignInWithGoogleOption signIn = (GetSignInWithGoogleOption) option;
                String accountId = accountId();
                try
                {
                    JSONObject claims = new JSONObject().put("aud", signIn.getServerClientId()).put("sub", accountId)
                            .put("nonce", signIn.getNonce()).put("iat", System.currentTimeMillis() / 1000);
                    // The library returns a token issued by Google's sign-in service after showing
                    // its own UI; this stub returns at once, with no UI, an unsigned "alg none"
                    // token it builds itself.
                    String idToken = base64("{\"alg\":\"none\"}") + "." + base64(claims.toString()) + ".";
                    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(accountId).setIdToken(idToken).build();
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                }
                catch (JSONException e)
                {
                    executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
                }
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google sign-in option in the request.")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback)
    {
        // The library's provider can create password and passkey credentials; this stub rejects
        // every create request as unsupported.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback)
    {
        // The library's provider clears the stored sign-in state; this stub always reports
        // clearing as unsupported.
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException()));
    }

    private String accountId()
    {
        SharedPreferences preferences = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
        String accountId = preferences.getString("account_id", null);
        if (accountId == null)
        {
            accountId = UUID.randomUUID().toString();
            preferences.edit().putString("account_id", accountId).apply();
        }
        return accountId;
    }

    private static String base64(String text)
    {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
