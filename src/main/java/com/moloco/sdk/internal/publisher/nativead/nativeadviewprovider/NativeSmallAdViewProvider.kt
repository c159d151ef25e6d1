/*
 * Builds the small native ad view: the NativeAd's assets are turned into NativeSmallAdData through
 * the extension helpers, and that data is handed to NativeSmallAdTemplate inside a compose-backed
 * view.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.content.Context
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmallAdData
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmallAdTemplate
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Keeps no state between calls, so each createNativeAdView call builds a fresh view purely from
 * its arguments.
 */
public class NativeSmallAdViewProvider : NativeAdViewProvider {

    /**
     * Renders a native small ad using the provided context and callbacks.
     *
     * Requires specific assets (CTA, Media, Clickable) in [assets]; returns `null` if missing.
     *
     * @return The view holding the ad, or `null` if required assets are missing.
     */
    override fun createNativeAdView(
        context: Context,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: NativeAd,
        onAssetClick: (String?) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        isPrivacyIconEnabled: Boolean,
        viewVisibilityTracker: ViewVisibilityTracker,
        onPrivacyClick: () -> Unit,
        onError: (String, String?) -> Unit
    ): View? {
        // CTA, media and clickable are required; the first one missing returns null at once, so
        // later assets are never read and no view is created.
        val ctaData = assets.toCtaAsset(onAssetClick) ?: return null
        val mediaData = assets.toMediaAsset(onAssetClick) ?: return null
        val clickable = assets.toClickableAsset(onAssetClick) ?: return null
        // Description and rating may be null and are passed to the template as they are.
        val descriptionData = assets.toBodyAsset(onAssetClick)
        val ratingData = assets.toRatingAsset(onAssetClick)
        val onPrivacyClicked = isPrivacyIconEnabled.privacyClickIfEnabled(onPrivacyClick)
        // Close clicks reuse onAssetClick with a null asset id, so the receiver cannot tell them
        // apart from other asset clicks that report null.
        val onCloseClicked = emptyAssetClick(onAssetClick)

        // createNativeAdComposeView supplies the modifier that is passed straight through to the
        // template.
        return createNativeAdComposeView(context) { modifier ->
            NativeSmallAdTemplate(
                modifier = modifier,
                nativeAdData = NativeSmallAdData(
                    cta = ctaData,
                    description = descriptionData,
                    media = mediaData,
                    rating = ratingData,
                    clickable = clickable,
                    onCloseClicked = onCloseClicked,
                    onPrivacyClicked = onPrivacyClicked
                )
            )
        }
    }

    /**
     * Nothing to release, since the provider holds no references to the views it creates.
     */
    override fun destroy() {}
}
