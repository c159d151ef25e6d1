/*
 * Signs in through AndroidGoogleSignIn inside a Robolectric GameActivity. The Engine shadow
 * replaces the class's onError and onSuccess, so each outcome lands in calls as a string. The
 * platform credential service is turned off, so the provider named in the manifest's service
 * metadata answers. The test then points that metadata at a password-only provider, and later
 * clears it, checking each error.
 */
package com.be.googlesignin;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.GetCredentialException;

import com.zf3.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidGoogleSignInTest.Engine.class)
public class AndroidGoogleSignInTest
{
    /**
     * Static because the shadow instances Robolectric creates are not reachable from the test; the
     * blocking queue lets signIn wait for an answer that arrives asynchronously.
     */
    static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /**
     * Robolectric runs these in place of AndroidGoogleSignIn's own methods and records id and
     * message.
     */
    @Implements(AndroidGoogleSignIn.class)
    public static class Engine
    {
        @Implementation
        protected void onError(long id, String error)
        {
            calls.add("error " + id + " " + error);
        }

        @Implementation
        protected void onSuccess(String idToken)
        {
            calls.add("success " + idToken);
        }
    }

    public static class PasswordProvider implements CredentialProvider
    {
        public PasswordProvider(Context context) { }
        public boolean isAvailableOnDevice() { return true; }
        public void onCreateCredential(Context c, CreateCredentialRequest r, CancellationSignal s, Executor e, CredentialManagerCallback b) { }
        public void onClearCredential(ClearCredentialStateRequest r, CancellationSignal s, Executor e, CredentialManagerCallback b) { }

        public void onGetCredential(Context c, GetCredentialRequest r, CancellationSignal s, Executor e,
                                    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> b)
        {
            e.execute(() -> b.onResult(new GetCredentialResponse(new PasswordCredential("id", "password"))));
        }
    }

    /**
     * A fresh AndroidGoogleSignIn for each call; returns the first outcome, or null after five
     * seconds without one.
     */
    private String signIn() throws Exception
    {
        new AndroidGoogleSignIn().signIn();
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void signsInWithGoogleIdToken() throws Exception
    {
        // With the framework credential service unavailable, Credential Manager uses the provider
        // listed in the app's manifest metadata.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // The manifest's provider: a token for the request's server client id.
        String success = signIn();
        // For "success h.c.s", splitting on spaces and dots gives ["success", "h", "c", "s"];
        // index 2, the claims part of the token, is decoded as URL-safe Base64 JSON.
        String claims = new String(Base64.decode(success.split("[ .]")[2], Base64.URL_SAFE));
        assertTrue(success, success.startsWith("success ") && claims.contains("\"aud\":\"YOUR_SERVER_CLIENT_ID."));

        // Edits the first com.zf3 service's metadata Bundle in place; the sign-ins that follow see
        // the change.
        Bundle manifest = Arrays.stream(shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.zf3").services)
                .filter(service -> service.metaData != null).findFirst().get().metaData;
        manifest.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasswordProvider.class.getName());
        assertEquals("error 0 wrong credentials type", signIn());
        manifest.clear();
        assertTrue(signIn().startsWith("error 0 getCredentialAsync no provider dependencies found"));
        // Poll without a timeout: the test expects the error to be recorded before restoreSignIn
        // returns.
        new AndroidGoogleSignIn().restoreSignIn();
        assertEquals("error 0 not implemented", calls.poll());
        controller.pause().stop().destroy();
    }
}
