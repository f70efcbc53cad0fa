package belvinor.example.connmgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import belvinor.service.connmgr.BoundHandler;
import belvinor.service.connmgr.ConnectionHandler;
import belvinor.service.connmgr.ConnectionManagerService;
import belvinor.service.connmgr.HandlerConfiguration;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * An example client bundle of the ConnectionManagerService: binds a handler that echoes each
 * line a client sends back with its client id, two clients at a time.
 */
public class EchoActivator
    implements BundleActivator, ConnectionHandler, HandlerConfiguration
{
    private ServiceReference         reference;
    private ConnectionManagerService connmgrService;
    private BoundHandler             bound;

    //*****************************************************************
    //
    //   Public Method (implementation of BundleActivator)
    //
    //*****************************************************************
    /**
     * Binds the echo handler on the port of the system property belvinor.connmgr.example.port
     * (7070 by default).
     */
    public void start(BundleContext bc)
	throws Exception
    {
	int port = Integer.getInteger("belvinor.connmgr.example.port", 7070).intValue();
	reference = bc.getServiceReference(ConnectionManagerService.class.getName());
	connmgrService = (ConnectionManagerService) bc.getService(reference);
	bound = connmgrService.bind(this, port,
				    new InetAddress[] { InetAddress.getLoopbackAddress() }, this);
	System.out.println("Echo handler bound on port " + port);
    }

    /**
     * Unbinds the echo handler and releases the service.
     */
    public void stop(BundleContext bc)
	throws Exception
    {
	connmgrService.unbind(bound);
	bc.ungetService(reference);
    }

    //*****************************************************************
    //
    //   Public Method (implementation of ConnectionHandler)
    //
    //*****************************************************************
    /**
     * Echoes each line in a thread of its own, and closes the socket when the input ends.
     */
    public void handleConnection(final Socket socket, final int clientId)
    {
	new Thread(new Runnable() {
		public void run() {
		    try {
			BufferedReader in = new BufferedReader(
			    new InputStreamReader(socket.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
			    out.println(clientId + ": " + line);
			}
		    } catch (IOException e) {
			handleException(clientId, e);
		    } finally {
			try {
			    socket.close();
			} catch (IOException e) {
			    handleException(clientId, e);
			}
		    }
		}
	    }).start();
    }

    /**
     * Prints the closed client's id.
     */
    public void closeConnection(int clientId)
    {
	System.out.println("Echo client " + clientId + " closed");
    }

    /**
     * Prints why a connection could not be served.
     */
    public void connectionImpossible(Exception exception)
    {
	System.out.println("Echo connection impossible: " + exception.getMessage());
    }

    /**
     * Prints what a client's connection raised.
     */
    public void handleException(int clientId, Throwable exception)
    {
	System.out.println("Echo client " + clientId + " failed: " + exception);
    }

    //*****************************************************************
    //
    //   Public Method (implementation of HandlerConfiguration)
    //
    //*****************************************************************
    /**
     * Two clients at a time, so that the limit can be seen.
     */
    public int getConcurrency()
    {
	return 2;
    }
}
