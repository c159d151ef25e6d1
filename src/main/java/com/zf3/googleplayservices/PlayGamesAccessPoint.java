/*
 * Manages Google Play Games sign-in for the game activity through a GameHelper client. init
 * registers a single instance with ServiceLocator, and its constructor subscribes it to the
 * default EventBus, which delivers activity start, stop, result and destroy events. The client is
 * created lazily on the first start event. Sign-in and sign-out are queued on the UI thread, and
 * each outcome is posted back as a PlayGamesSignInCompleted event. One lock serialises every use
 * of the client across event, UI and caller threads.
 */
package com.zf3.googleplayservices;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import buildconfig.ZBuildConfig;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.zf3.core.ZLog;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;
import com.zf3.googleplayservices.events.PlayGamesSignInRequested;
import com.zf3.googleplayservices.events.PlayGamesSignOutRequested;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

import java.lang.reflect.Field;
import java.util.List;

@Keep
public class PlayGamesAccessPoint implements GameHelper.GameHelperListener
{
    /**
     * Stays null until onActivityStart creates it, and becomes null again if creation throws; all
     * access to it goes through lock.
     */
    private GameHelper client;
    /**
     * Guards client, because EventBus delivery, UI-thread tasks and direct callers can all reach
     * it at the same time.
     */
    private final Object lock = new Object();

    /**
     * Private so that instances come only from init. Registering here means events start arriving
     * as soon as the object exists.
     */
    private PlayGamesAccessPoint()
    {
        EventBus.getDefault().register(this);
    }

    /**
     * Reads ZBuildConfig.GooglePlayGamesApiClient through reflection. Any lookup failure is logged
     * and yields 0, and that 0 is still passed to the client.
     */
    private static int resolveApiClients()
    {
        // Flags of the API clients requested from the build configuration
        int result = 0;
        try
        {
            Field apiClientsField = ZBuildConfig.class.getField("GooglePlayGamesApiClient");
            //noinspection unchecked
            List<String> apiClients = (List<String>) apiClientsField.get(null);
            if (apiClients != null)
            {
                // "GAMES" ORs in 1, while "SNAPSHOT" assigns 9 outright. So ["GAMES", "SNAPSHOT"]
                // gives 9, and ["SNAPSHOT", "GAMES"] gives 9 | 1 = 9.
                for (String apiClient : apiClients)
                {
                    if (apiClient.equals("GAMES"))
                        result |= 1;
                    else if (apiClient.equals("SNAPSHOT"))
                        result = 9;
                }
            }
            else
            {
                ZLog.errorMessage("PlayGamesAccess", "Couldn't resolve API clients: ZBuildConfig.GooglePlayGamesApiClient property was found but is null.");
            }
        }
        catch (NoSuchFieldException e)
        {
            ZLog.errorMessage("PlayGamesAccess", "Couldn't resolve API clients: ZBuildConfig.GooglePlayGamesApiClientproperty was not found. Did you forget to specify it in your zbuild.yml?");
        }
        catch (IllegalAccessException e)
        {
            ZLog.errorMessage("PlayGamesAccess", "Couldn't resolve API clients: couldn't access ZBuildConfig.GooglePlayGamesApiClient property.");
        }
        return result;
    }

    public static void init()
    {
        ServiceLocator.getInstance().registerService(new PlayGamesAccessPoint());
    }

    /**
     * Returns null when no client has been created, and callers such as playerId must check for
     * that.
     */
    public GoogleApiClient getApiClient()
    {
        synchronized (lock)
        {
            return client != null ? client.getApiClient() : null;
        }
    }

    @AnyThread
    @Subscribe
    public void onActivityResult(@NonNull ActivityResultReceived args)
    {
        synchronized (lock)
        {
            if (client != null)
                client.onActivityResult(args.requestCode, args.resultCode, args.data);
        }
    }

    /**
     * If creating the client fails, it stays null and the next start event tries again. onStart is
     * called only once a client exists.
     */
    @Subscribe
    public void onActivityStart(@NonNull GameActivityOnStartCalled args)
    {
        synchronized (lock)
        {
            if (client == null)
            {
                try
                {
                    client = new GameHelper(ServiceLocator.getInstance().getActivity(), resolveApiClients());
                    client.enableDebugLog(true);
                    client.setup(this);
                    // With zero automatic attempts, sign-in happens only through signIn, which
                    // calls beginUserInitiatedSignIn.
                    client.setMaxAutoSignInAttempts(0);
                } catch (Exception e)
                {
                    ZLog.errorWithException("PlayGamesAccess", "Couldn't create API client: ", e);
                    client = null;
                }
            }

            if (client != null)
                client.onStart(ServiceLocator.getInstance().getActivity());
        }
    }

    @Subscribe
    public void onActivityStop(@NonNull GameActivityOnStopCalled args)
    {
        synchronized (lock)
        {
            if (client != null)
                client.onStop();
        }
    }

    /**
     * Unregisters from the EventBus only, so later start or result events no longer reach this
     * object.
     */
    @Subscribe
    public void onApplicationWillTerminate(@NonNull GameActivityOnDestroyCalled args)
    {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both sign-in outcomes are posted as PlayGamesSignInCompleted, which
     * PlayGamesAccessPointAccessor passes on to native code.
     */
    @Override
    public void onSignInFailed()
    {
        ZLog.debugMessage("PlayGamesAccess", "Sign-in failed.");

        EventBus.getDefault().post(new PlayGamesSignInCompleted(false));
    }

    @Override
    public void onSignInSucceeded()
    {
        ZLog.debugMessage("PlayGamesAccess", "Sign-in succeeded.");

        EventBus.getDefault().post(new PlayGamesSignInCompleted(true));
    }

    /**
     * Runs on the UI thread. It posts PlayGamesSignInRequested and signs in only when a client
     * exists and is not connecting. Errors are logged, not thrown to the caller.
     */
    public void signIn()
    {
        Runnable signInTask = new Runnable()
        {
            public void run()
            {
                synchronized (lock)
                {
                    try
                    {
                        if (client != null && !client.isConnecting())
                        {
                            EventBus.getDefault().post(new PlayGamesSignInRequested());
                            client.beginUserInitiatedSignIn();
                        }
                    }
                    catch (Exception e)
                    {
                        ZLog.errorWithStackTrace("PlayGamesAccess", "Couldn't sign in: ", e);
                    }
                }
            }
        };

        // Needs an activity from ServiceLocator; a null activity fails here, outside the task's
        // try block.
        ServiceLocator.getInstance().getActivity().runOnUiThread(signInTask);
    }

    /**
     * Also runs on the UI thread, and it posts PlayGamesSignOutRequested before calling signOut
     * only when a client exists.
     */
    public void signOut()
    {
        Runnable signOutTask = new Runnable()
        {
            public void run()
            {
                synchronized (lock)
                {
                    try
                    {
                        if (client != null)
                        {
                            EventBus.getDefault().post(new PlayGamesSignOutRequested());
                            client.signOut();
                        }
                    }
                    catch (Exception e)
                    {
                        ZLog.errorWithStackTrace("PlayGamesAccess", "Couldn't sign out: ", e);
                    }
                }
            }
        };

        ServiceLocator.getInstance().getActivity().runOnUiThread(signOutTask);
    }

    /**
     * Reports false both when there is no client and when the client is not signed in.
     */
    public boolean signedIn()
    {
        synchronized (lock)
        {
            return client != null && client.isSignedIn();
        }
    }

    /**
     * Returns an empty string when the API client is missing or not connected, or when the player
     * lookup throws. getApiClient takes the lock, which is released before the Games call.
     */
    public String playerId()
    {
        try
        {
            GoogleApiClient apiClient = getApiClient();
            if (apiClient != null && apiClient.isConnected())
                return Games.Players.getCurrentPlayerId(apiClient);
            else
                ZLog.error("PlayGamesAccess", "GoogleApiClient not connected.");
        }
        catch (Exception e)
        {
            ZLog.errorWithStackTrace("PlayGamesAccess", "Couldn't get player id: ", e);
        }

        return "";
    }
}
