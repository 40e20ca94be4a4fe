/*
 * Opens a plain TCP socket to one address and blocks the calling thread until it connects or the
 * timeout passes.
 */
package webpay.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NonThreadedSocketConnector implements SocketConnector
{

	/**
     * The name of this class, "webpay.client.NonThreadedSocketConnector". 
     */
	private static final String THIS = "webpay.client.NonThreadedSocketConnector";

	/**
     * Message indicating that the connection succeeded.
     */
	private static final String CONNECT_SUCCESS = "Connection Successful";

	@Override
	public Socket connect(InetAddress addr, int port, long timeout) throws IOException
	{
		Socket s = new Socket();

		// The long timeout is cast to int milliseconds; for Socket.connect, 0 means wait without
		// limit.
		s.connect(new InetSocketAddress(addr, port), (int) timeout);
		return s;
	}
}
