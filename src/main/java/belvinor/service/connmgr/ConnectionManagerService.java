package belvinor.service.connmgr;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Interface of the ConnectionManagerService.
 * Used to manage client connections based on endpoint address and port number.
 * <p>
 * Manage client connections by binding a ConnectionHandler to a given 
 * endpoint address and port number. The handler will be called each time
 * a client connection is made to this endpoint.
 * The handler is unregistered from the ConnectionManagerService using the
 * unbind method.
 *
 * @see ConnectionHandler
 * @see BoundHandler
 * @see HandlerConfiguration
 */
public interface ConnectionManagerService {

    /**
     * Bind a connection handler to a given endpoint on several addresses.
     * This method must be used to subscribe to all the connections made to the given
     * endpoints addresses and port.
     * Failures of the bind operation are reported to the handler
     * using the <code>connectionImpossible</code> method.
     *
     * @param handler Handler to be notified of any connection activity.
     * @param endpointPort Port number of the endpoint.
     * @param endpointAddressList List of network addresses to subscribe on.
     * @param handlerConfiguration Configuration of the handler.
     * @param backlog Value of the backlog parameter for the bind operation. See ServerSocket class.
     * @param isDaemon true if the thread used by the connection manager will be created as daemon.
     *
     * @return The bound handler to be used to unregister the handler.
     * @exception ConnectionManagerException Raised if there is a setup
     *                                       problem at the connection manager level.
     * @see HandlerConfiguration
     * @see ConnectionHandler#connectionImpossible
     * @see java.net.ServerSocket
     */
    BoundHandler bind( ConnectionHandler handler, int endpointPort, 
	    InetAddress[] endpointAddressList, HandlerConfiguration handlerConfiguration, 
	    int backlog, boolean isDaemon ) throws ConnectionManagerException;

    /**
     * Bind a connection handler to a given endpoint on several addresses.
     * This method must be used to subscribe to all the connections made to the given
     * endpoints addresses and port.
     * Failures of the bind operation are reported to the handler
     * using the <code>connectionImpossible</code> method.
     *
     * @param handler Handler to be notified of any connection activity.
     * @param endpointAddressList List of network addresses to subscribe on.
     * @param endpointPort Numeric port number of the endpoint.
     * @param handlerConfiguration Configuration of the handler.
     * @param backlog Value of the backlog parameter for the bind operation. See ServerSocket class.
     *
     * @return The bound handler to be used to unregister the handler.
     * @exception ConnectionManagerException Raised if there is a setup
     *                                       problem at the connection manager level.
     * @see HandlerConfiguration
     * @see ConnectionHandler#connectionImpossible
     * @see java.net.ServerSocket
     */
    BoundHandler bind( ConnectionHandler handler, int endpointPort, 
	    InetAddress[] endpointAddressList, HandlerConfiguration handlerConfiguration, 
	    int backlog ) throws ConnectionManagerException;

    /**
     * Bind a connection handler to a given endpoint on several addresses.
     * This method must be used to subscribe to all the connections made to the given
     * endpoints addresses and port.
     * Failures of the bind operation are reported to the handler
     * using the <code>connectionImpossible</code> method.
     *
     * @param handler Handler to be notified of any connection activity.
     * @param endpointAddressList List of network addresses to subscribe on.
     * @param endpointPort Numeric port number of the endpoint.
     * @param handlerConfiguration Configuration of the handler.
     *
     * @return The bound handler to be used to unregister the handler.
     * @exception ConnectionManagerException Raised if there is a setup
     *                                       problem at the connection manager level.
     * @see HandlerConfiguration
     * @see ConnectionHandler#connectionImpossible
     */
    BoundHandler bind( ConnectionHandler handler, int endpointPort, 
	    InetAddress[] endpointAddressList, HandlerConfiguration handlerConfiguration ) 
	throws ConnectionManagerException;
    
    
    /**
     * Unbind the connection handler.
     * After the unbind, no new handleConnection() method calls will be done.
     *
     * @param boundHandler The bound handler, once the unbind operation is finished,
     *                     this handler should not be used anymore as it is invalid.
     * @exception ConnectionManagerException Raised if unbind cannot be handled
     *                                   by the system.
     * @see ConnectionManagerService#closedReport
     * @see ConnectionHandler
     */
    void unbind( BoundHandler boundHandler ) throws ConnectionManagerException;

    /**
     * Closed connection transmission.
     * This method is called by the handler when it has closed a given socket and this
     * socket should be no more taken into account by the system.
     *
     * @param boundHandler The bound handler.
     * @param socket The socket that should not be tracked by the system.
     * @param clientId Client identifier previsously received by the handleConnection
     *                 method.
     */
    void closedReport( BoundHandler boundHandler, int clientId, Socket socket );

}
