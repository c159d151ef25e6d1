/*
 * Stand-in for Play's in-app review ReviewInfo (the Play Store is absent here): what a review
 * request answers and the review flow is launched with.
 */
package com.google.android.play.core.review;

public final class ReviewInfo
{
    final String packageName;

    ReviewInfo(String packageName)
    {
        this.packageName = packageName;
    }
}
