package com.pelmetra.manager.discovery;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * This is a class which processes the "worker" thread for discovering AXIS devices.
 */
class AxisWorkerThread implements Runnable
{
	/**
	 * This worker owns the socket: processSocket closes it on every path, so the caller must not
	 * use it after handing it over.
	 */
	Socket sock;
	
	/**
	 * Constructor for AxisWorkerThread
	 * @param s A socket ready to be processed.
	 */
	public AxisWorkerThread (Socket s)
	{
		//init socket
		this.sock = s;
	}
	/**
	 * This is the method run when a thread is started.
	 * Calls the processSocket method for the socket to be processed.
	 */
	@Override
	public void run()
	{
		// The socket is fully handled and closed before the short pause below, so the pause only
		// delays the thread's exit.
		processSocket();
		try
		{
			// An interrupt during the pause is ignored, because the work is already done.
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
		}
	}
	/**
	 * This method processes the socket by passing it, together with its IP, on to the AXIS discovery plugin.
	 */
	public void processSocket()
	{
        try
        {
                            
            String ip = null;
            try {

                    Tracer.traceLog("processSocket","received socket from: " + this.sock.getInetAddress() + " and now pulling data...",Logger.INFO);

                    ip = this.sock.getInetAddress().getHostAddress();

                    if (ip.indexOf("/") > -1) {
                            ip = ip.substring(1);
                    }

                    // The plugin must finish with the socket before returning, because it is
                    // closed right after this call.
                    com.pelmetra.manager.discovery.MainDiscovery.performDeviceRequest(ip,this.sock,"AXISDiscovery");
                    this.sock.close();
            } 
            catch (SocketTimeoutException e) {
            	// ip is still null here if the failure happened before the address was read.
            	Tracer.traceLog("processSocket","Socket time out exception occured on "+ip,Logger.INFO);
            	Logger.writeJava(e.getStackTrace(), e.getMessage());
            } 
            catch (IOException e) {
            	Tracer.traceLog("processSocket","IO exception occured on "+ip,Logger.INFO);
            	Logger.writeJava(e.getStackTrace(), e.getMessage());
            } 
            catch (StackOverflowError e) {
            	Tracer.traceLog("processSocket","StackOverflowError occured on "+ip,Logger.INFO);
            	Logger.writeJava(e.getStackTrace(), e.getMessage());
            } 
            catch (Exception e) {
            	Tracer.traceLog("processSocket","Exception occured on "+ip,Logger.INFO);
            	Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            finally {
            	// This second close covers the exception paths. Closing a socket that is already
            	// closed has no further effect.
            	try { this.sock.close(); } catch (IOException e) { }
            }

	} catch (NullPointerException e) {
            Tracer.traceLog("processSocket"+Thread.currentThread().getName(),"ERROR: Null Exception occured.",Logger.INFO);
    	    Logger.writeJava(e.getStackTrace(), e.getMessage());
	} catch (Exception e) {
            Tracer.traceLog("processSocket"+Thread.currentThread().getName(),"ERROR: Exception occurred.",Logger.INFO);
    	    Logger.writeJava(e.getStackTrace(), e.getMessage());
	}
	}
}
