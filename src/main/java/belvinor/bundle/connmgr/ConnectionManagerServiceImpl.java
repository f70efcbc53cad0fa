package belvinor.bundle.connmgr;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

import belvinor.service.connmgr.BoundHandler;
import belvinor.service.connmgr.ConnectionHandler;
import belvinor.service.connmgr.ConnectionManagerException;
import belvinor.service.connmgr.ConnectionManagerService;
import belvinor.service.connmgr.HandlerConfiguration;

import org.osgi.service.log.LogService;

/**
 * An implementation of ConnectionManagerService to accept TCP connection request at given port
 */
public class ConnectionManagerServiceImpl
    implements ConnectionManagerService
{

    /**
     * Maps each BoundHandlerImpl, by identity, to its acceptor. Hashtable synchronizes bind and
     * unbind calls from different threads.
     */
    private Hashtable acceptors  = new Hashtable();
    private LogService logService;
    private long retryWait;

    //*****************************************************************
    //
    //   Constructor
    //
    //*****************************************************************
    ConnectionManagerServiceImpl() {
      this(null);
    }
    ConnectionManagerServiceImpl(LogService logService) 
    {
      // Set first, so that the retry wait is announced to the LogService when there is one.
      this.logService = logService;
      // Value is in milliseconds, clamped to 0..1000. For example, "5000" becomes 1000, "-3"
      // becomes 0, and an unparsable value becomes 0.
      String strRetryWait = System.getProperty("belvinor.connmgr.accept.retry.wait");
      if(strRetryWait != null){
	try{
	  retryWait = Long.parseLong(strRetryWait);
	  if(retryWait > 1000){
	    retryWait = 1000;
	  }else if( retryWait < 0){
	    retryWait = 0;
	  }
	}catch(NumberFormatException nfe){
	  retryWait = 0;
	}
	if(retryWait > 0){
	  if (logService != null ) {
	    logService.log(LogService.LOG_DEBUG, 
			   "ServerSocket#accept retry wait time ===> "+ retryWait);
	  }
	  else { 
	    System.out.println("ServerSocket#accept retry wait time ===> "
			       + retryWait);
	  }
	}
      }
    }

    //*****************************************************************
    //
    //   Public Method (implementation of ConnectionManagerService)
    //
    //*****************************************************************
    /**
     * create and start a new ConnectionAcceptor.
     * queue size = 1
     * synchronus close = true
     */
    public BoundHandler bind(ConnectionHandler    handler,
                              int                  port,
                              InetAddress[]        addrs,
                              HandlerConfiguration configuration)
        throws ConnectionManagerException
      
    {
      try {
	// Queue size 1 with close reporting enabled.
	return getBoundHandler(handler, port, addrs, configuration, 1, true);  
      } catch (Exception e) {
	// Any failure, including a port bind error, is rethrown with only its toString text.
	throw new ConnectionManagerException(e.toString());
      } 
    }

    
    /**
     * create and start a new ConnectionAcceptor.
     * synchronus close = true
     */    
    public BoundHandler bind(ConnectionHandler    handler,
                              int                  port,
                              InetAddress[]        addrs,
                              HandlerConfiguration configuration,
			     int quesize)
        throws ConnectionManagerException 
    {
      try {
	return getBoundHandler(handler, port, addrs, configuration,quesize,true);  
      } catch (Exception e) {
	throw new ConnectionManagerException(e.toString());
      } 
    }


    /**
     * create and start a new ConnectionAcceptor.
     * @param handler - ConnectionHandler implementation
     * @param port - waiting TCP port to accept connection request
     * @param addrs
     * @param configuration - including concurrency option. a concurrency option must be at least 1.
     * @param quesize
     * @return BoundHandler - an associated handle to connection port
     * @throws ConnectionManagerException
     * 
     */
    public BoundHandler bind(ConnectionHandler    handler,
                              int                  port,
                              InetAddress[]        addrs,
                              HandlerConfiguration configuration,
			     int quesize,
			     boolean closeReport)
        throws ConnectionManagerException 
    {
      try {
	return getBoundHandler(handler, port, addrs, configuration,quesize,closeReport);  
      } catch (Exception e) {
	throw new ConnectionManagerException(e.toString());
      } 
    }

    private BoundHandler getBoundHandler(ConnectionHandler    handler,
                              int                  port,
                              InetAddress[]        addrs,
                              HandlerConfiguration configuration,
			     int quesize,
			     boolean closeReport)
        throws Exception 
    {

      ConnectionAcceptor  acceptor;
      int    maxtask = configuration.getConcurrency();
      
      // Rejected before any socket is opened, since concurrency sizes the slot array.
      if(maxtask < 1) {
	throw new ConnectionManagerException("bad concurrency");
      }
      
      // A backlog below 1 is raised to 1.
      if ( quesize < 1 ) {
	quesize = 1;
      }

      // Opens the server socket, so bind errors surface here before the thread starts.
      acceptor = new ConnectionAcceptor(handler, port, configuration, quesize, logService, closeReport, retryWait);

      // start the ConnectionAcceptor
      Thread thread = new Thread(acceptor);
      thread.start();

      BoundHandlerImpl bHandler = new BoundHandlerImpl(); 
      // The handle is registered only after the thread has started, so a failed start leaves no
      // entry.
      acceptors.put(bHandler,acceptor);

      return bHandler;
    }

    /**
     * stop and unbind a ConnectionAcceptor
     */
    public void unbind(BoundHandler bhandle)
        throws ConnectionManagerException 
    {
      ConnectionAcceptor  acceptor = null;
      acceptor = (ConnectionAcceptor)acceptors.get(bhandle);
      // Unknown or already unbound handles are ignored.
      if(acceptor == null){
	return;
      }
      // Closing first stops the accept loop, then the entry is dropped.
      acceptor.close();      
      acceptors.remove(bhandle);
    }

    /**
     * send connection close report to ConnectionHandler
     */
    public void closedReport(BoundHandler bhandle, int connectionID , Socket ssoc){
      
      // A null handle or socket is ignored, as is a handle with no acceptor.
      if((bhandle != null) && (ssoc != null))
      {
        ConnectionAcceptor  acceptor = null;
        acceptor = (ConnectionAcceptor)acceptors.get(bhandle);
        if(acceptor != null){
          acceptor.connectionClosed(connectionID,ssoc.getInetAddress().getHostAddress());
        }
      }
    }

 }
