/*
 * Serves one accepted socket on its own thread: the server's stream handler gets a fresh buffer
 * and the socket's streams, and the socket is closed whatever happens.
 */
package lib;

import java.io.IOException;
import java.net.SocketTimeoutException;

final class ConnectionTask implements Runnable, IoTask
{
	private final SocketConnection connection;
	private FileServer server;

	ConnectionTask(FileServer server, SocketConnection connection)
	{
		this.server = server;
		this.connection = connection;
	}

	@Override
	public final void execute()
		throws IOException
	{
		try
		{
			byte[] buffer = new byte[server.bufferSize];
			server.handleStream(buffer, new SocketInputStream(this.connection.socket.getInputStream(), this.connection), this.connection.socket.getOutputStream());
		}
		finally
		{
			try
			{
				this.connection.socket.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public final void run()
	{
		try
		{
			// A read timeout ends the exchange quietly; other failures are logged after execute
			// has closed the socket.
			execute();
		}
		catch (SocketTimeoutException e)
		{
			// Ignore this exception.
		}
		catch (Throwable e)
		{
			Log.log((byte)6, this, e);
		}
	}
}
