/*
 * Timer job that, while the UI is visible and the agent has a handler, posts an empty message with
 * code 5 to that handler.
 */
package com.nc.timer;

import com.nc.agent.android.Agent;
import com.nc.foreground.ApplicationStateMonitor;

import java.util.TimerTask;

public final class MessageTimerTask extends TimerTask {
	@Override
	public final void run() {
		if (ApplicationStateMonitor.getInstance().isUiHidden()) {
			return;
		}

		if (null == Agent.getImpl().getHandler()) {
			return;
		}

		Agent.getImpl().getHandler().sendEmptyMessage(5);
	}
}
