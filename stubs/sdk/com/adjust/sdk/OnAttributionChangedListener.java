/*
 * Stand-in for the Adjust SDK's OnAttributionChangedListener.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
