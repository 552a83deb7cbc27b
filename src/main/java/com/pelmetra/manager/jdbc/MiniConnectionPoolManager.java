package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A small JDBC connection pool over a ConnectionPoolDataSource.
 * At most maxConnections connections are handed out at once; closing a
 * connection returns its PooledConnection to the pool for reuse.
 */
public class MiniConnectionPoolManager
{
	/** Seconds getConnection waits for a free connection. */
	private static final int TIMEOUT_SECONDS = 60;

	private final ConnectionPoolDataSource dataSource;
	private final int maxConnections;
	private final Semaphore semaphore;
	private final LinkedList<PooledConnection> recycled = new LinkedList<PooledConnection>();
	private final Set<PooledConnection> active = new HashSet<PooledConnection>();
	private final ConnectionEventListener listener = new PoolListener();
	private boolean disposed;

	/**
	 * Creates a pool.
	 * @param dataSource the source of pooled connections
	 * @param maxConnections the most connections in use at once
	 */
	public MiniConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections)
	{
		this.dataSource = dataSource;
		this.maxConnections = maxConnections;
		this.semaphore = new Semaphore(maxConnections, true);
	}

	/**
	 * Gets a connection from the pool, waiting up to 60 seconds for one to become free.
	 * Closing the returned connection gives it back to the pool.
	 * @param user database user
	 * @param password database password
	 * @return an open connection
	 * @throws SQLException if the pool is disposed, no connection became free in time, or the database refused
	 */
	public Connection getConnection(String user, String password) throws SQLException
	{
		synchronized (this)
		{
			if (disposed)
				throw new SQLException("Connection pool has been disposed.");
		}
		try
		{
			if (!semaphore.tryAcquire(TIMEOUT_SECONDS, TimeUnit.SECONDS))
				throw new SQLException("Timeout: no free database connection within " + TIMEOUT_SECONDS + " seconds.");
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while waiting for a database connection.");
		}
		boolean ok = false;
		try
		{
			Connection conn = getConnection2(user, password);
			ok = true;
			return conn;
		}
		finally
		{
			if (!ok)
				semaphore.release();
		}
	}

	/**
	 * Takes a recycled PooledConnection, or opens a new one, and marks it active.
	 */
	private Connection getConnection2(String user, String password) throws SQLException
	{
		PooledConnection pconn;
		synchronized (this)
		{
			if (disposed)
				throw new SQLException("Connection pool has been disposed.");
			pconn = recycled.poll();
		}
		if (pconn == null)
		{
			if (dataSource == null)
				throw new SQLException("No data source for the connection pool.");
			pconn = dataSource.getPooledConnection(user, password);
			pconn.addConnectionEventListener(listener);
		}
		Connection conn;
		try
		{
			conn = pconn.getConnection();
		}
		catch (SQLException e)
		{
			closeQuietly(pconn);
			throw e;
		}
		synchronized (this)
		{
			active.add(pconn);
		}
		return conn;
	}

	/**
	 * @return the number of connections currently handed out
	 */
	public synchronized int getActiveConnections()
	{
		return active.size();
	}

	/**
	 * @return the most connections in use at once
	 */
	public int getMaxConnections()
	{
		return maxConnections;
	}

	/**
	 * Closes the pool's free connections; connections still in use are closed when they are given back.
	 * @throws SQLException if a connection could not be closed
	 */
	public synchronized void dispose() throws SQLException
	{
		if (disposed)
			return;
		disposed = true;
		SQLException first = null;
		while (!recycled.isEmpty())
		{
			try
			{
				recycled.removeFirst().close();
			}
			catch (SQLException e)
			{
				if (first == null)
					first = e;
			}
		}
		if (first != null)
			throw first;
	}

	/**
	 * Returns a closed connection to the pool (or closes it once disposed) and frees its permit.
	 */
	private void recycle(PooledConnection pconn)
	{
		synchronized (this)
		{
			if (!active.remove(pconn))
				return;
			if (!disposed)
			{
				recycled.addLast(pconn);
				pconn = null;
			}
		}
		if (pconn != null)
			closeQuietly(pconn);
		semaphore.release();
	}

	/**
	 * Drops a connection which had an error and frees its permit.
	 */
	private void discard(PooledConnection pconn)
	{
		boolean wasActive;
		synchronized (this)
		{
			wasActive = active.remove(pconn);
			recycled.remove(pconn);
		}
		closeQuietly(pconn);
		if (wasActive)
			semaphore.release();
	}

	private void closeQuietly(PooledConnection pconn)
	{
		try
		{
			pconn.close();
		}
		catch (SQLException e)
		{
			Tracer.traceLog("MiniConnectionPoolManager", "error closing pooled connection", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	/**
	 * Listens to the pooled connections for close and error events.
	 */
	private class PoolListener implements ConnectionEventListener
	{
		@Override
		public void connectionClosed(ConnectionEvent event)
		{
			recycle((PooledConnection) event.getSource());
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event)
		{
			discard((PooledConnection) event.getSource());
		}
	}
}
