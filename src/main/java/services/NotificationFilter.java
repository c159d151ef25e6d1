package services;

/**
 * Registered in ServiceLocator under this class by whoever may hold notifications back; with none
 * registered, notifications are allowed.
 */
public interface NotificationFilter
{
    boolean blocksNotifications();
}
