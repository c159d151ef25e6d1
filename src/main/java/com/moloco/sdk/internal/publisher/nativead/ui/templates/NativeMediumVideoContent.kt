package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.moloco.sdk.service_locator.ServiceLocator

// Sample medium video native ad with placeholder assets and no-op callbacks.
internal val NativeMediumVideoContent: @Composable () -> Unit = {
	val screenWidth = 300
	val screenWidthDp = screenWidth.dp
	val mainContentHeight = 250
	val rendererDependency = ServiceLocator.AdRendererModule.rendererDependency()

	NativeMediumVideo(
		Modifier.size(screenWidthDp, mainContentHeight.dp),
		NativeMediumVideoAd(
			NativeMediumVideoAd.Video(
				StubAdState(),
				{
				},
			),
			NativeSmallAd.Text(
				"Sample Title Quest",
				{
				},
			),
			NativeSmallAd.Text(
				"Example Studio",
				{
				},
			),
			NativeSmallAd.Icon(
				"https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s",
				{
				},
			),
			NativeSmallAd.Rating(
				4f,
				5,
				{
				},
			),
			NativeSmallAd.CtaButton(
				"Download Now",
				{
				},
			),
			{
			},
			{
			},
		),
		rendererDependency,
	)
}
