/*
 * Timer job that probes the network, by native TCP ping or by the platform connection status as
 * AgentConfig chooses. When the probe fails, it empties the pending send list of the SendExecutor
 * it was built with.
 */
package com.nc.timer;

import com.nc.agent.android.harvest.NetworkStatus;
import com.nc.agent.android.harvest.SendExecutor;
import com.nc.agent.android.util.NativeTcpPing;
import com.nc.config.AgentConfig;
import com.nc.logging.Logger;

import java.util.TimerTask;

/**
 * @Description: check the network status
 */
public final class NetworkCheckTask extends TimerTask {
	private SendExecutor harvester;
	private Logger log;

	public NetworkCheckTask(SendExecutor harvester, Logger log) {
		this.harvester = harvester;
		this.log = log;
	}

	@Override
	public final void run() {
		boolean reachable = true;
		if (AgentConfig.getInstance().useNativePing()) {
			reachable = NativeTcpPing.getInstance().isReachable();
		} else {
			reachable = NetworkStatus.getInstance().isConnected();
		}

		// Only an unreachable result acts; a reachable one leaves the send list untouched.
		if (!reachable) {
			harvester.clearSendList();

			log.info("Can not access network, executor clears datas from send list!");
		}
	}
}
