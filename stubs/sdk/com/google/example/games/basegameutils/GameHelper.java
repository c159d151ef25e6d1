/*
 * Stand-in for the Play Games sign-in helper GameHelper (the Play Games service and its sign-in
 * screen are absent here). A sign-in the user asks for succeeds at once when an API client was
 * requested; it is remembered on the device and resumed at the next start until signOut. The answer
 * of the sign-in screen (RC_SIGN_IN) arrives through onActivityResult: OK signs in, else it fails.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper
{
    public static final int RC_SIGN_IN = 5001;

    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final int clientsToUse;
    private final GoogleApiClient apiClient;
    private final SharedPreferences state;
    private GameHelperListener listener;
    private boolean debugLog;
    private int maxAutoSignInAttempts;
    private int autoSignInAttempts;

    public GameHelper(Activity activity, int clientsToUse)
    {
        this.clientsToUse = clientsToUse;
        apiClient = new GoogleApiClient(activity.getApplicationContext());
        state = activity.getSharedPreferences("play_games", Context.MODE_PRIVATE);
    }

    public void enableDebugLog(boolean enabled)
    {
        debugLog = enabled;
    }

    public void setup(GameHelperListener listener)
    {
        this.listener = listener;
    }

    public void setMaxAutoSignInAttempts(int max)
    {
        maxAutoSignInAttempts = max;
    }

    public GoogleApiClient getApiClient()
    {
        return apiClient;
    }

    /** Resumes a remembered sign-in; a new player is signed in only within the automatic attempts. */
    public void onStart(Activity activity)
    {
        if (state.getBoolean("signed_in", false) || autoSignInAttempts++ < maxAutoSignInAttempts)
            connect();
    }

    public void onStop()
    {
        apiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if (requestCode != RC_SIGN_IN)
            return;
        if (responseCode == Activity.RESULT_OK)
            connect();
        else
            fail("sign-in screen answered " + responseCode);
    }

    /** Connects at once, so it is never in between. */
    public boolean isConnecting()
    {
        return false;
    }

    public void beginUserInitiatedSignIn()
    {
        connect();
    }

    public void signOut()
    {
        state.edit().putBoolean("signed_in", false).apply();
        apiClient.disconnect();
    }

    public boolean isSignedIn()
    {
        return apiClient.isConnected();
    }

    private void connect()
    {
        if (clientsToUse == 0)
        {
            fail("no API client requested");
            return;
        }
        apiClient.connect();
        state.edit().putBoolean("signed_in", true).apply();
        if (debugLog)
            Log.d("GameHelper", "Signed in.");
        listener.onSignInSucceeded();
    }

    private void fail(String reason)
    {
        apiClient.disconnect();
        if (debugLog)
            Log.d("GameHelper", "Sign-in failed: " + reason);
        listener.onSignInFailed();
    }
}
