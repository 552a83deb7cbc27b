/*
 * Runnable that checks one Ping target: if discovery is still active and the IP is not
 * black-listed, it pings the host, records it as a discovered device through GetData, sets a 1/0
 * ping status and hands it to PingDiscovery.updatePingStatus. Any exception is logged rather than
 * thrown, so the worker always ends normally.
 */
package com.pelmetra.manager.plugins.discovery.pings;

import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

class PingWorkerThread implements Runnable
{
	/**
	 * Set once by the constructor and used only by run; processPing takes its own argument.
	 */
	Ping	ping;

	public PingWorkerThread(Ping ping)
	{
		this.ping = ping;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		processPing(ping);
		try
		{
			// The 5 ms pause follows each ping; an interrupt here is swallowed and the interrupt
			// flag is not restored.
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
		}
	}

	public void processPing(Ping ping)
	{

		try
		{
			// Checked only once, before pinging, so a stop request made during the ping still lets
			// the status update go through.
			if (PingDiscovery.shouldProcess())
			{
				Tracer.traceLog("processPing" + Thread.currentThread().getName(), "Pinging: " + ping.getName() + " at "
				        + ping.getIP() + " with id of " + ping.getId() + " with type " + ping.getTypeStr(),
				        Logger.INFO);
				String deviceKey = "65-86-84-69-67-" + ping.getId();
				// make sure device is not black-listed
				if (!MainDiscovery.isBlackListed(ping.getIP()))
				{
					// Ping the host
					Tracer.traceLog("processPing" + Thread.currentThread().getName(), "Running ping on " + ping.getIP()
					        + ":" + ping.getPort());
					boolean status = ping.ping();
					Tracer.traceLog("processPing" + Thread.currentThread().getName(), "Status returned: " + status);
					ping.setDiscMeth(PingDiscovery.PING_DISCOVERED);
					ping.setPort(ping.getPort());
					// This runs before setPingStatus, so at this point the ping still holds its
					// earlier status.
					GetData.addDevice(ping);
					// The result becomes 1 for reachable and 0 otherwise, so false stores 0.
					if (status)
					{
						ping.setPingStatus(1);
					}
					else
					{
						ping.setPingStatus(0);
					}
					PingDiscovery.updatePingStatus(ping);
				}
				else
				{
					Tracer.traceLog("processPing" + Thread.currentThread().getName(),
					        "Skipping ping on " + ping.getIP() + ":" + ping.getPort()
					                + " as the IP is black listed.");
				}
			}
			else
			{
				Tracer.traceLog("processPing" + Thread.currentThread().getName(),
				        "Stopping ping attempt because the process was stopped.");
			}
		}
		catch (NullPointerException e)
		{
			// Null pointers only get their own message; both handlers log at INFO and write the
			// stack trace.
			Tracer.traceLog("processPing" + Thread.currentThread().getName(), "ERROR: Null Exception occured.",
			        Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch (Exception e)
		{
			Tracer.traceLog("processPing" + Thread.currentThread().getName(), "ERROR: Exception occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
}
