/*
 * Gives the preview templates a fixed AdController that is unmuted and visible, with Linear
 * content wrapping its own StubVideoController. Nothing writes to these flows, so their values
 * stay as created, and each callback returns without effect.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.RenderState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.ui.Button
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Ad state that always shows the sample video and ignores all events.
internal class StubAdState : AdController {

	override val muted: StateFlow<Boolean> = MutableStateFlow(false)
	override val visible: StateFlow<Boolean> = MutableStateFlow(true)
	/**
	 * Built once per StubAdState, so each instance owns a separate video controller.
	 */
	override val adContent: StateFlow<AdController.Content> =
			MutableStateFlow(AdController.Content.Linear(StubVideoController(), false))

	override fun onButtonUnrendered(buttonType: Button.Type) {}

	override fun onButtonRendered(button: Button) {}
	/**
	 * Creates a new flow on each call, each holding DEFAULT.
	 */
	override fun controlsMode(): StateFlow<RenderState.Controls.Mode> =
			MutableStateFlow(RenderState.Controls.Mode.DEFAULT)

	override fun onClose() {}
	override fun onReplay() {}
	override fun onSkip() {}
}
