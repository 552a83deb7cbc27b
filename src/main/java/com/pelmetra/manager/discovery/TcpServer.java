package com.pelmetra.manager.discovery;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EventListener;
import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP connections (e.g. motion events sent by AXIS cameras) on a port in its own thread.
 * Each accepted socket is passed to the registered listeners and processed by an AxisWorkerThread.
 */
public class TcpServer
{
	private final int port;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private volatile ServerSocket serverSocket;
	private Thread thread;

	/**
	 * Creates a server for the given port; call start() to begin accepting.
	 * @param port the TCP port to listen on
	 */
	public TcpServer(int port)
	{
		this.port = port;
	}

	/**
	 * @return the port this server listens on
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Registers a listener to be told about each accepted socket.
	 * @param l the listener
	 */
	public void addTcpServerListener(Listener l)
	{
		listeners.add(l);
	}

	/**
	 * Binds the port and starts the accepting thread.
	 */
	public synchronized void start()
	{
		if (serverSocket != null)
			return;
		try
		{
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(port));
			serverSocket = ss;
			thread = new Thread(() -> acceptLoop(ss), "TcpServer-" + port);
			thread.start();
			Tracer.traceLog("TcpServer", "listening on port " + port, Logger.INFO);
		}
		catch (IOException e)
		{
			Tracer.traceLog("TcpServer", "unable to listen on port " + port, Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	/**
	 * Closes the server socket, which ends the accepting thread, and waits (up to 5 s)
	 * for that thread so the port is free again on return.
	 */
	public synchronized void stop()
	{
		ServerSocket ss = serverSocket;
		serverSocket = null;
		if (ss != null)
		{
			try
			{
				ss.close();
			}
			catch (IOException e)
			{
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		thread = null;
	}

	/**
	 * Accept loop, run until the socket is closed: hands each socket to the listeners
	 * and to a new AxisWorkerThread (nothing else starts one).
	 */
	private void acceptLoop(ServerSocket ss)
	{
		while (!ss.isClosed())
		{
			Socket s;
			try
			{
				s = ss.accept();
			}
			catch (IOException e)
			{
				if (!ss.isClosed())
				{
					Tracer.traceLog("TcpServer", "accept failed on port " + port, Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				continue;
			}
			Event evt = new Event(this, s);
			for (Listener l : listeners)
			{
				try
				{
					l.socketReceived(evt);
				}
				catch (RuntimeException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			new Thread(new AxisWorkerThread(s)).start();
		}
		Tracer.traceLog("TcpServer", "stopped listening on port " + port, Logger.INFO);
	}

	/**
	 * Receives sockets accepted by a TcpServer.
	 */
	public interface Listener extends EventListener
	{
		void socketReceived(Event evt);
	}

	/**
	 * An accepted socket.
	 */
	public static class Event extends EventObject
	{
		private final transient Socket socket;

		Event(TcpServer src, Socket socket)
		{
			super(src);
			this.socket = socket;
		}

		/**
		 * @return the accepted socket
		 */
		public Socket getSocket()
		{
			return socket;
		}
	}
}
