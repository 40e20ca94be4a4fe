package webpay.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connects on a separate thread and waits at most the timeout for it.
 */
public class ThreadedSocketConnector implements SocketConnector
{
	/**
     * Message indicating a timeout has occurred.
     */
	private static final String CONNECTION_TIMED_OUT = "Connection timed out";
	/** Message part indicating a timeout has occurred and how long that timeout was. */
	private static final String CONNECT_TIMEOUT_AFTER = "Connection timed out after ";
	/** Message part indicating a timeout has occurred and just how large that timeout was. */
	private static final String CONNECT_TIMEOUT_AFTER_MS = "ms";
	private static final Logger logger = Logger.getLogger(ThreadedSocketConnector.class.getName());

    @Override
    public Socket connect(InetAddress addr, int port, long timeout) 
    throws IOException
    {
    	ConnectorThread t = new ConnectorThread(addr, port);

	    Thread thread = new Thread(t);
	    thread.start();
	    try
	    {
	        // A timeout of 0 makes join wait until the connect attempt ends.
	        thread.join(timeout);
	    }
	    catch (InterruptedException ie){
	    	logger.log(Level.FINEST, "Join Interrupted!");
	    }

	    if (t.isConnected()==false)
	    {
	    	// The error is read before close(), because close() clears it.
	    	IOException except = t.getError();
	    	t.close();
	    	t=null;
	        if (except!=null){
	        	
	            // A failed connect is rethrown as is. Only when there is no error is it reported
	            // as a timeout.
	            throw except;
	        }
	        logger.log(Level.FINEST,CONNECT_TIMEOUT_AFTER+timeout+CONNECT_TIMEOUT_AFTER_MS);
	        throw new ConnectException(CONNECTION_TIMED_OUT);
	    }
	    Socket s = t.getSocket();
	    t=null;
	    return s;
    }

  /**
     * This is a threaded connect implementation.  The benefit of this is that you can set
     * any timeout value to open up a socket connection.
     */
	private static class ConnectorThread implements Runnable
	{
		InetAddress inet = null;
		IOException mException = null;
		int port = 0;

        private boolean mConnected = false;

        private Socket socket = null;

        /** Set by close, so that a connect finishing after it is closed at once. */
        private boolean closed = false;

		public ConnectorThread(InetAddress inet, int port)
		{
			this.inet = inet;
			this.port = port;
		}

		@Override
		public void run()
		{
			try
			{
				// This constructor has no connect timeout of its own, so the join in connect is
				// the only limit.
				Socket connected = new Socket(this.inet, this.port);
				synchronized (this) {
					socket = connected;
					mConnected = true;
					if (closed) {
						close();
					}
				}
			}
			catch (IOException ioe)
			{
				mException = ioe;
				mConnected = false;
			}
		}

		public boolean isConnected()
		{
			return mConnected;
		}

		public Socket getSocket()
		{
			return socket;
		}

		public synchronized void close()
		{
			try
			{
				closed = true;
				inet = null;
				mException = null;
				if (socket != null) {
					socket.close();
				}
				socket = null;
			}
			catch (IOException io)
			{
			}
		}

		public IOException getError()
		{
			return mException;
		}

	}

}
