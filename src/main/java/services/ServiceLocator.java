package services;

import android.app.Activity;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the application context, the current activity and the services that
 * the engine's Java side shares, each under its class.
 */
public class ServiceLocator
{
    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private volatile Context applicationContext;
    private volatile Activity activity;

    public static ServiceLocator getInstance()
    {
        return instance;
    }

    public void setApplicationContext(Context context)
    {
        applicationContext = context.getApplicationContext();
    }

    /** The current activity, or null to drop it when the activity is destroyed. */
    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public Activity getActivity()
    {
        return activity;
    }

    /** The activity while there is one, else the application context. */
    public Context getContext()
    {
        Activity current = activity;
        return current != null ? current : applicationContext;
    }

    public Context getApplicationContext()
    {
        return applicationContext;
    }

    public Context getGlobalContext()
    {
        return applicationContext;
    }

    public EventBus getEventBus()
    {
        return EventBus.getDefault();
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type)
    {
        return (T) services.get(type);
    }

    public <T> T get(Class<T> type)
    {
        return getService(type);
    }

    /** Registers the service under its own class. */
    public void register(Object service)
    {
        services.put(service.getClass(), service);
    }

    public <T> void register(Class<T> type, T service)
    {
        setService(type, service);
    }

    public void registerService(Object service)
    {
        register(service);
    }

    /** Registers the service under the given type; null removes it. */
    public <T> void setService(Class<T> type, T service)
    {
        if (service == null)
            services.remove(type);
        else
            services.put(type, service);
    }
}
