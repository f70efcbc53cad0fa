/*
 * Wraps an accepted socket so that closing it gives its connection slot back to the
 * ConnectionAcceptor that accepted it. The acceptor creates this wrapper only in closeReport mode
 * and passes it to the handler in place of the raw socket. The overridden methods delegate to the
 * wrapped socket. Methods not overridden here fall through to the superclass's own socket, which
 * this constructor never connects.
 */
package belvinor.bundle.connmgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class ConnectionSocket
    extends Socket {

    Socket             socket;
    ConnectionAcceptor acceptor;
    /**
     * Slot index in the acceptor's connectedList, handed back when the socket is closed.
     */
    private int id;

    ConnectionSocket(Socket sc,ConnectionAcceptor ac,int id) {
	socket   = sc;
	acceptor = ac;
	this.id = id;
    }

    public InetAddress getInetAddress() {
	return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
	return socket.getLocalAddress();
    }

    public int getPort() {
	return socket.getPort();
    }

    public int getLocalPort() {
	return socket.getLocalPort();
    }

    public InputStream getInputStream()
	throws IOException
    {
	return socket.getInputStream();
    }

    public OutputStream getOutputStream()
	throws IOException
    {
	return socket.getOutputStream();
    }

    public void setTcpNoDelay(boolean on)
	throws SocketException
    {
	socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay()
	throws SocketException
    {
	return socket.getTcpNoDelay();
    }

    public void setSoLinger(boolean on,
			    int linger)
	throws SocketException
    {
	socket.setSoLinger(on,linger);
    }

    public int getSoLinger()
	throws SocketException
    {
	return socket.getSoLinger();
    }

    public synchronized void setSoTimeout(int timeout)
	throws SocketException
    {
	socket.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout()
	throws SocketException
    {
	return socket.getSoTimeout();
    }

    /**
     * The wrapped socket is closed first, then the slot is released through connectionClosed,
     * which also calls handler.closeConnection. Each call reports again, so a second close
     * notifies the handler a second time.
     */
    public synchronized void close()
	throws IOException
    {
	socket.close();
	acceptor.connectionClosed(id,socket.getInetAddress().getHostAddress());
    }
    public String toString(){
	return socket.toString();
    }
}
