/*
 * Extension helpers that pull single assets out of a NativeAd by fixed keys and wrap each in the
 * NativeSmallAdData shape, attaching click callbacks. A missing key yields null, and the caller
 * decides which assets are required. All clicks go through one onAssetIdClick callback, with the
 * asset id or null.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmallAdData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdAsset

// Click handler that reports a click without an asset id.
fun emptyAssetClick(onAssetIdClick: (String?) -> Unit): (() -> Unit)? {
    return {
        onAssetIdClick(null)
    }
}

fun Boolean.privacyClickIfEnabled(
    onPrivacyClick: () -> Unit
): (() -> Unit)? {
    // Hands back the given callback unchanged when the receiver is true; false yields null, so no
    // privacy handler is attached.
    return if (this) onPrivacyClick else null
}

// Only assets that carry a click URL get a click handler.
fun NativeAdAsset.optionalAssetClick(
    onAssetIdClick: (String?) -> Unit
): (() -> Unit)? {
    // The lambda captures the asset and reads id() only when clicked, not when the handler is
    // built.
    return if (clickUrl() != null) {
        {
            onAssetIdClick(id())
        }
    } else null
}

fun NativeAd.toCtaAsset(onAssetIdClick: (String?) -> Unit): NativeSmallAdData.TextAsset? {
    // CTA text is read from the text asset map, whereas the body below at key 5 comes from the
    // label map.
    return textAssets()[4]?.let { label ->
        NativeSmallAdData.TextAsset(
            text = label.value(),
            onClick = label.optionalAssetClick(onAssetIdClick)
        )
    }
}

fun NativeAd.toBodyAsset(onAssetIdClick: (String?) -> Unit): NativeSmallAdData.TextAsset? {
    return labelAssets()[5]?.let { label ->
        NativeSmallAdData.TextAsset(
            text = label.value(),
            onClick = label.optionalAssetClick(onAssetIdClick)
        )
    }
}

fun NativeAd.toIconAsset(onAssetIdClick: (String?) -> Unit): NativeSmallAdData.TextAsset? {
    return textAssets()[6]?.let { label ->
        NativeSmallAdData.TextAsset(
            text = label.value(),
            onClick = label.optionalAssetClick(onAssetIdClick)
        )
    }
}

fun NativeAd.toMediaAsset(onAssetIdClick: (String?) -> Unit): NativeSmallAdData.MediaAsset? {
    return mediaAssets()[0]?.let { media ->
        NativeSmallAdData.MediaAsset(
            mediaBytes = media.value(),
            onClick = media.optionalAssetClick(onAssetIdClick)
        )
    }
}

fun NativeAd.toRatingAsset(onAssetIdClick: (String?) -> Unit): NativeSmallAdData.RatingAsset? {
    return labelAssets()[7]?.let {
        // The label text is parsed as a float against a fixed maximum of 5; "4.5" becomes 4.5f,
        // while a non-numeric value such as "n/a" falls back to 0.0f instead of dropping the
        // asset.
        NativeSmallAdData.RatingAsset(
            rating = it.value().toFloatOrNull() ?: 0.0F,
            max = 5,
            onClick = it.optionalAssetClick(onAssetIdClick)
        )
    }
}

fun NativeAd.toClickableAsset(onAssetIdClick: (String?) -> Unit): NativeSmallAdData.ClickableAsset? {
    // Unlike the other builders, this handler is attached even when the label has no click URL.
    return labelAssets()[8]?.let { label ->
        NativeSmallAdData.ClickableAsset(
            text = label.value(),
            onClick = {
                onAssetIdClick(label.id())
            }
        )
    }
}
