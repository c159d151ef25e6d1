/*
 * Asks the Credential Manager for a Sign in with Google credential and reports the outcome to
 * native code. signIn builds a request with one Google sign-in option and hands it to the
 * Credential Manager with the shared single-thread executor. The callback then either extracts an
 * ID token and passes it to onSuccess, or passes a message to onError with id 0. restoreSignIn
 * makes no request and reports an error at once.
 */
package com.be.googlesignin;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import services.ServiceLocator;

import org.json.JSONException;

public class AndroidGoogleSignIn {

    // The callbacks of every sign-in run on this one thread.
    private final Executor executor = Executors.newSingleThreadExecutor();

    public AndroidGoogleSignIn() {
    }

    public void signIn() throws PackageManager.NameNotFoundException, JSONException {
        // The activity from the service locator hosts the credential selection UI.
        Activity activity = ServiceLocator.getInstance().getActivity();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetSignInWithGoogleOption.Builder("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        .build())
                .build();
        // The single-thread executor delivers the callbacks off the UI thread, and the null
        // cancellation signal means the request cannot be cancelled.
        CredentialManager.create(ServiceLocator.getInstance().getContext()).getCredentialAsync(activity, request, null, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onError(GetCredentialException e) {
                // Qualified: the callback's own onError would shadow the native one
                AndroidGoogleSignIn.this.onError(0, e.getMessage());
            }

            @Override
            public void onResult(GetCredentialResponse response) {
                Credential credential = response.getCredential();
                // Only a CustomCredential whose type is the Google ID token type can be parsed
                // below; any other credential goes to the error branch.
                boolean isGoogleIdTokenCredential = credential instanceof CustomCredential && credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
                if (isGoogleIdTokenCredential)
                {
                    try {
                        // createFrom parses the credential's data bundle, and a parse failure is
                        // caught below so it is reported to native code instead of escaping on the
                        // executor thread.
                        onSuccess(GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
                    }
                    catch (Exception e)
                    {
                        AndroidGoogleSignIn.this.onError(0, e.getMessage());
                    }
                }
                else {
                    AndroidGoogleSignIn.this.onError(0, "wrong credentials type");
                }

            }
        });
    }

    public void restoreSignIn() {
        // Reports an error with id 0 immediately; nothing is restored.
        onError(0, "not implemented");
    }

    /**
     * Implemented in native code; every call in this class passes 0 as the id.
     */
    private native void onError(long id, String error);
    private native void onSuccess(String idToken);
}
