package res;

import com.zf3.R;

/**
 * Drawable resource ids of the app's notification icons (placeholder art in res/drawable).
 */
public class NotificationIcons
{
    public static final int smallIcon = R.drawable.notification_icon_small;
    public static final int largeIcon = R.drawable.notification_icon_large;
}
