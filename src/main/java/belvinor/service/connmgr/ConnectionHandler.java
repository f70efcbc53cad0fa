package belvinor.service.connmgr;

import java.net.Socket;

/**
 * This interface receives the callbacks from the ConnectionManagerService.
 * <p>
 * A ConnectionHandler is registered by using the <code>bind()</code> method of 
 * the ConnectionManagerService. It will next receive the socket
 * connections made to the service endpoint.
 * <p>
 * You must unregister the ConnectionHandler when you do not need to receive
 * connections anymore.
 *
 * @see ConnectionManagerService
 * @see HandlerConfiguration
 */
public interface ConnectionHandler {

    /**
     * Handles a client socket connection.
     * This method is called each time that a new client connection is established
     * to the service endpoint.
     *
     * <p>When you are sure that the socket will be no longer accessed, you MUST report it to
     * the ConnectionManagerService using the <code>closedReport</code> method.
     *
     * @param clientSocket Socket used to communicate with the client
     * @param clientId Numeric identifier of the client.
     * @see ConnectionManagerService#closedReport
     */
    abstract void handleConnection( Socket clientSocket, int clientId );

    /**
     * Close a client connection.
     * This method is called by the ConnectionManagerService when a connection should be closed.
     * It is the handler responsablity to close the connection (that is to close the socket).
     *
     * @param clientId Numeric identifier of the client.
     */
    abstract void closeConnection( int clientId );

    /**
     * Handles the failure of a binding operation.
     * This method is called by the ConnectionManagerService when a <code>bind()</code> method 
     * has been called and the <code>bind()</code> operation has failed.
     *
     * @param exception Exception that occured in the ConnectionManagerService
     */
    abstract void connectionImpossible( Exception exception );

    /**
     * Handle an exception.
     * This method is called by the ConnectionManagerService when the handleConnection
     * raises an exception.
     *
     * @param clientId Numeric identifier of the client.
     * @param exception Exception raised by the handleConnection method.
     */
    abstract void handleException( int clientId, Throwable exception );
}
