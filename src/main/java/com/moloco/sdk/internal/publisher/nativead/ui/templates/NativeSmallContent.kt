package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Sample small native ad with placeholder assets and no-op callbacks.
internal val NativeSmallContent: @Composable () -> Unit = {
	val screenWidth = 320
	val screenWidthDp = screenWidth.dp
	val mainContentHeight = 100

	NativeSmall(
		Modifier.size(screenWidthDp, mainContentHeight.dp),
		NativeSmallAd(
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
	)
}
