package com.zf3.localization;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import services.ServiceLocator;

/**
 * This class collects information about the user's environment, as set in OS. It provides list of
 * supported languages qualified by region, for example:
 *
 *   - en-US
 *   - ar
 *   - it-IT-u-co-trad-nu-latn
 *
 */
public class SystemLocale {
    /**
     * Fallback implementation that only reports the default locale. This implementation
     * doesn't account for multiple locales, the user is able to set, so this may be inaccurate
     * in some cases.
     */
    private String[] defaultLocales() {
        String[] locales = new String[1];
        locales[0] = Locale.getDefault().toLanguageTag();
        return locales;
    }

    /**
     * This method returns the list of locales, user set in Android. The order of elements is the
     * same as in Android settings: most preferred locales come first.
     */
    public String[] getPreferredLocales() {
        // Use new APIs available in Nougat and up. `LocaleList` class allows for storing several
        // different user locales at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = ServiceLocator.getInstance().getActivity();
            if (context == null) {
                return defaultLocales();
            }

            LocaleList androidLocales = context.getResources().getConfiguration().getLocales();
            String[] list = new String[androidLocales.size()];
            for (int i = 0; i < androidLocales.size(); i++) {
                list[i] = androidLocales.get(i).toLanguageTag();
            }
            return list;
        }

        // Fallback to default locale on Android versions before 7.0.
        return defaultLocales();
    }
}
