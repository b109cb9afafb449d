package com.belnelia.tvliveremote.service;

import com.belnelia.nmagent.AgentService;

/**
 * One second of the agent's clock: the agent does what is due, and the next second is scheduled
 * while the agent runs.
 */
class AgentTimeTask implements Runnable {

	@Override
	public void run() {
		if (AgentService.onTick()) {
			AgentTimeService.scheduleTick();
		}
	}
}
