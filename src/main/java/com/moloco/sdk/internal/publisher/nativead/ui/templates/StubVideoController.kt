/*
 * Acts as a LinearController whose state is fixed: isPlaying starts true, autoPlay is on, looping
 * is off, position sits at zero and no error is held. The flows are public MutableStateFlows, but
 * nothing in this class changes them, and every playback, click, progress and lifecycle call is a
 * no-op.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackPosition
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Progress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.RenderState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearController
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.ui.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.ui.Position
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Video controller for a sample clip that ignores all playback events.
internal class StubVideoController : LinearController {
	override fun onMuteChanged(value: Boolean
	) {
	}

	override fun onVisibilityChanged(value: Boolean
	) {
	}

	/**
	 * Reports playing even though play() and pause() do nothing, so only outside writers to this
	 * flow can change it.
	 */
	override val isPlaying: MutableStateFlow<Boolean> = MutableStateFlow(true)
	override val looping: Boolean = false
	override val autoPlay: Boolean = true

	override fun onButtonUnrendered(buttonType: Button.Type) {}

	override fun onButtonRendered(button: Button) {}

	override fun play() {}

	override fun onClickThrough() {}

	override fun onVideoClick() {}

	override fun onProgress(progress: Progress) {}

	override fun onVideoCompleted() {}

	override fun replay() {}

	override fun pause() {}

	override fun onError(error: RendererError) {
	}
	/**
	 * Starts as null, and onError does not record anything here, so it stays null unless set from
	 * outside.
	 */
	override val lastError: MutableStateFlow<RendererError?> = MutableStateFlow(null)

	override fun onPositionChanged(value: Position
	) {
	}

	override val position: MutableStateFlow<PlaybackPosition<Long>> = MutableStateFlow(
		PlaybackPosition(0L)
	)

	override fun destroy() {
	}

	/**
	 * Returns a fresh flow per call, each holding DEFAULT.
	 */
	override fun controlsMode(): StateFlow<RenderState.Controls.Mode> =
			MutableStateFlow(RenderState.Controls.Mode.DEFAULT)

	override val videoUrl: String =
			"https://file-examples.com/storage/fee472ce6e64b122ba0c8b3/2017/04/file_example_MP4_640_3MG.mp4"
}
