package com.ixvotix.core;

/**
 * Tells the ad SDKs that the consent AndroidAdSettings reports has changed.
 */
public class GdprConsentStatusChanged
{
}
