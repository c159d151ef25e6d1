/*
 * Sends broadcast extras to HelpshiftHelpers: remote-message intents are passed on as messages,
 * and any other action is read for a "token" string.
 */
package com.zf3.helpshift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

public class HelpshiftTokenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseBundle data = intent.getExtras();
		// Intents with no extras are ignored, whatever their action.
		if (data == null) {
			return;
		}
		// The action is checked first, so message intents never reach the token branch, even if
		// they carry a "token" extra.
		if ("com.zf3.notifications.REMOTE_MESSAGE_RECEIVED".equals(intent.getAction())) {
			HelpshiftHelpers.onMessageReceived(intent.getExtras());
			return;
		}
		String token = data.getString("token");
		// Null or empty tokens are dropped before they reach onTokenReceived.
		if (token != null && !token.isEmpty()) {
			HelpshiftHelpers.onTokenReceived(token);
		}
	}
}
