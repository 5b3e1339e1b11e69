/*
 * Opens TCP connections that use one timeout for both connecting and reading, and exchanges single
 * text lines over them. Failures come back as null, false or "" instead of exceptions, and the
 * overloads without a timeout pass 0.
 */
package nxd.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtils
{
	public static Socket connect(String host,int port,int timeoutInMillis)
	{
		Socket socket = null;
			
		try
		{
			socket = new Socket();
			// Socket.connect and setSoTimeout take the timeout in milliseconds. 0
			// means wait with no limit.
			socket.connect(new InetSocketAddress(InetAddress.getByName(host),port),timeoutInMillis);
			// The same value becomes the read timeout, so later reads on this socket also give up
			// after timeoutInMillis.
			socket.setSoTimeout(timeoutInMillis);
		}
		catch(Exception e)
		{
			return null;
		}
		return socket;
	}
	
	public static Socket connect(String host,int port)
	{
		return SocketUtils.connect(host,port,0);
	}
	
	/**
	 * The exception a null socket raises is caught as well, so callers can pass the result of
	 * connect directly.
	 */
	public static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch(Exception e)
		{
		}
	}

	public static boolean send(String hostOrAddress,int port,String message,int timeoutInMillis)
	{
		Socket socket = SocketUtils.connect(hostOrAddress,port,timeoutInMillis);
		if(socket == null)
			return false;
		
		PrintWriter pw = null;
		
		try
		{
			// Autoflush makes println send the message at once. Closing the writer in finally
			// closes the socket's output stream, and with it the socket.
			pw = new PrintWriter(
					new OutputStreamWriter(socket.getOutputStream()),true);
			
			pw.println(message);
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if(pw != null)
				pw.close();
		}
			
		SocketUtils.close(socket);
		
		return true;
	}

	public static boolean send(String host,int port,String message)
	{	
		return SocketUtils.send(host,port,message,0);
	}

	public static String sendAndReceive(String host,int port,String message,int timeoutInMillis)
	{
		Socket socket = SocketUtils.connect(host,port,timeoutInMillis);
		if(socket == null)
			return "";
		
		PrintWriter pw = null;
		BufferedReader bReader = null;
		String response = "";
		
		try
		{
			pw = new PrintWriter(
					new OutputStreamWriter(socket.getOutputStream()),true);

			bReader = new BufferedReader(
					new InputStreamReader(socket.getInputStream()));
			
			pw.println(message);
			
			// Only one line is read. If the peer closes without sending one, readLine returns
			// null, and that null is returned.
			response = bReader.readLine();
		}
		catch(Exception e)
		{
			// Callers get "" both here and when the connection could not be made.
			return "";
		}
		finally
		{
			if(bReader != null)
				try
				{
					bReader.close();
				}
				catch(IOException e) {}
			
			if(pw != null)
				pw.close();
		}
			
		SocketUtils.close(socket);
		
		return response;
	}
	
	public static String sendAndReceive(String host,int port,String message)
	{
		return SocketUtils.sendAndReceive(host,port,message,0);
	}

}
