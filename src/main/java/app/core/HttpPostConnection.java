package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP POST at a time: sends a body with headers and hands back the response body.
 */
public final class HttpPostConnection
{
	private HttpConnection connection;
	private DataInputStream input;
	private int contentLength;
	private String serverHeader;

	/**
	 * Posts body to url with the given name/value header pairs and returns the response body.
	 * Throws IOException unless the reply is 200; a SecurityException (connection not allowed)
	 * is passed on. The caller calls disconnect afterwards.
	 */
	public final DataInputStream post(String url, String[][] headers, byte[] body) throws IOException
	{
		disconnect();
		connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
		connection.setRequestMethod(HttpConnection.POST);
		for (int i = 0; i < headers.length; i++)
		{
			connection.setRequestProperty(headers[i][0], headers[i][1]);
		}
		OutputStream out = connection.openOutputStream();
		try
		{
			out.write(body);
			out.flush();
		}
		finally
		{
			out.close();
		}
		int code = connection.getResponseCode();
		if (code != HttpConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + code);
		}
		contentLength = (int) connection.getLength();
		serverHeader = connection.getHeaderField("X_VALLALIA_MEASURE");
		input = connection.openDataInputStream();
		return input;
	}

	/**
	 * Length of the current response body, -1 when unknown or after a failed post.
	 */
	public final int getContentLength()
	{
		return contentLength;
	}

	/**
	 * The server's timing report header (X_VALLALIA_MEASURE) of the current response, or null.
	 */
	public final String getServerHeader()
	{
		return serverHeader;
	}

	/**
	 * Closes the response stream and the connection. Never throws.
	 */
	public final void disconnect()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
		}
		input = null;
		connection = null;
		contentLength = -1;
		serverHeader = null;
	}
}
