/*
 * Wraps one socket with a reader and a buffered output stream, both made once in the constructor
 * so every caller shares the same buffers. Webpay writes and flushes through the stream, reads
 * reply bundles through the reader, and closes the connection by closing the socket.
 */
package webpay.client;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;

public class WebpayConnection {

    private Socket socket;
    private BufferedReader bufferedInputStreamReader;
    private BufferedOutputStream bufferedOutputStream;
    private boolean used = false;
    private long createdTime;
    private long randomExpiresAfter;

    public WebpayConnection(Socket socket,long randomExpiresAfter) throws IOException {
        this.socket = socket;
        // The InputStreamReader has no charset given, so it decodes with the platform default
        // charset.
        this.bufferedInputStreamReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        this.bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
        // Creation time is in milliseconds since the epoch.
        this.createdTime = new Date().getTime();
        this.randomExpiresAfter = randomExpiresAfter;
    }

    public Socket getSocket() {
        return this.socket;
    }

    public BufferedReader getBufferedInputStreamReader() throws IOException {
        return bufferedInputStreamReader;
    }

    public BufferedOutputStream getBufferedOutputStream() throws IOException {
        return this.bufferedOutputStream;
    }

    public boolean isUsed() {
        return this.used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Later writes go to the stream set here, not to the one made from the socket.
     */
    public void setBufferedOutputStream(BufferedOutputStream bufferedOutputStream) {
        this.bufferedOutputStream = bufferedOutputStream;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public long getRandomExpiresAfter() {
        return this.randomExpiresAfter;
    }
}
