package webpay.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens a plain socket to a server within a connect timeout.
 */
public interface SocketConnector
{
	Socket connect(InetAddress addr, int port, long timeout) throws IOException;
}
