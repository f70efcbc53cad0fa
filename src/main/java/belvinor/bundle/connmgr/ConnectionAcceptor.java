package belvinor.bundle.connmgr;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import belvinor.service.connmgr.ConnectionHandler;
import belvinor.service.connmgr.HandlerConfiguration;

import org.osgi.service.log.LogService;

/**
 * Class to accept TCP connection request.
 */
public class ConnectionAcceptor
    implements Runnable
{
  private final String KEYWORD = "ACCESSLOG : ";
  //*****************************************************************
  //
  //   Variable
  //
  //*****************************************************************
  private LogService logService;

  private ConnectionHandler    handler;
  private HandlerConfiguration configuration;
  private ServerSocket         serverSocket;
  private int concurrency; // 同時最大接続数
  private int connected;   // 現在の接続数
  /**
   * Slot i holds i while a connection occupies it and -1 while free. Its length equals
   * concurrency.
   */
  private int[] connectedList;
  private int port;        // ポート
  private int quesize;
  private volatile boolean kill = false;
  private boolean logEnabled = false;
  private long retryWait;

  private boolean closeReport = true;

  //*****************************************************************
  //
  //   Constructor
  //
  //*****************************************************************
  // constructor
  ConnectionAcceptor(ConnectionHandler handler,
		     int               port,
		     HandlerConfiguration configuration,
		     int               quesize,
		     LogService        logService,
		     boolean           closeReport,  
		     long retryWait ) 
    throws IOException
  {
    this.handler       = handler;
    this.configuration = configuration;
    this.port          = port;
    this.quesize       = quesize;
    this.logService = logService;
    if (this.logService != null) {
      logEnabled = true;
    }
    this.retryWait = retryWait;
    this.closeReport = closeReport;

    // Concurrency is read once, so later changes to the configuration have no effect on this
    // acceptor.
    concurrency = configuration.getConcurrency();
    connectedList = new int[concurrency];
    // Binds at once, so a port already in use fails the constructor before any thread starts.
    serverSocket = new ServerSocket( port, quesize);

    for(int i=0; i < concurrency; i++) {
      connectedList[i] = -1;
    }

  }

  //*****************************************************************
  //
  //   Public Method (implementation of Runnable)
  //
  //*****************************************************************
  /**
   * Start this ConnectionAcceptor
   */
  public void run() {

    // The loop ends only at the kill check. After close(), accept throws, the retry path
    // continues, and the next pass breaks.
    while(true) {      

      if (logEnabled == true) {
	StringBuffer buffer = new StringBuffer();
	buffer.append(KEYWORD).append("The connection waiting of port ").append(serverSocket.getLocalPort()).append(" start");
	printAccessLog(buffer.toString());
      }

      if ( kill ) {
	
	break;
      }

      Socket accepted = null;
      String ipAddress = null;
      try {
	accepted = serverSocket.accept();

        // ipAddress is resolved only for logging, so it stays null when logging is off.
        if (logEnabled) {
	  ipAddress = accepted.getInetAddress().getHostAddress();
	  StringBuffer buffer = new StringBuffer();
	  buffer.append(KEYWORD).append("The connection request from ").append(ipAddress).append(" with port ").append(port).append(".");
	  printAccessLog(buffer.toString());
        }

      } catch (IOException e) {
	
	if(accepted != null) {
	  try {
	    accepted.close();
	  } catch(Exception ee) {
	    // does nothing
	  }  
	}
	handler.connectionImpossible(
							   new Exception( "ServerSocket accept error :"+e.toString()));

	if(retryWait > 0){
	  try{
	    Thread.sleep(retryWait);
	  }catch(InterruptedException ie){
	    //--- do nothing
	  }
	}
	continue;
      } catch (Error error){
        error.printStackTrace();
	// The VM exits only when the system property belvinor.tsubasa.vm.exit is true. Otherwise
	// accepting goes on, as no socket was accepted.
	if ( Boolean.getBoolean("belvinor.tsubasa.vm.exit") == true ) {
	  System.exit(-1);
	}
	continue;
      }

      int cidx = -1; // 新しい接続のケーブルを指定する
	// 同時接続数管理
      // Synchronized with connectionClosed, so that slots freed on handler threads are seen here.
      synchronized (this) {
	for (int i = 0; i < concurrency; i++) {
    	    if (this.connectedList[i] == -1) {
	      connectedList[i] = i;
	      cidx = i;
	      break;
	    }
	}
      }
	  
      
      // With every slot taken, the new socket is closed at once and the handler is told, then
      // accepting resumes.
      if(cidx < 0){
	if ( accepted!=null ){
	  try{
	    accepted.close();

            if (logEnabled) {
              StringBuffer buffer = new StringBuffer();
	      buffer.append(KEYWORD).append("Access denied, because the maximum of connection(port ").append(port).append(") was over.");
              printAccessLog(buffer.toString());
            }

	  }catch(IOException ioe){
	      handler.connectionImpossible( ioe );
	  }
	}
	handler.connectionImpossible(
							   new Exception( "Connection max over." ));
	continue;
      }
      
      Socket socket = accepted;
      
      try {

	// In closeReport mode, the wrapper frees the slot when the handler closes the socket.
	// Otherwise the slot is freed through ConnectionManagerServiceImpl.closedReport, or below when
	// the handler throws.
	if(closeReport){
	  socket = new ConnectionSocket( accepted, this, cidx);
	  handler.handleConnection(socket, cidx);
	}else{
	  handler.handleConnection(socket, cidx);
	}

        if (logEnabled) {
          StringBuffer buffer = new StringBuffer();
	  buffer.append(KEYWORD).append("Connection(port ").append(port).append(") with ").append(ipAddress).append(" was established.");
          printAccessLog(buffer.toString());
        }

      } catch (Throwable e) {
	handler.handleException(cidx, e);
	// The handler did not take the connection, so it is closed and its slot freed.
	try {
	  accepted.close();
	} catch (IOException ioe) {
	  // does nothing
	}
	connectionClosed(cidx, ipAddress);
	// Only Errors, not ordinary exceptions, can trigger the exit.
	if ( (Boolean.getBoolean("belvinor.tsubasa.vm.exit") == true )
	     && (e instanceof Error) ){	    
	  System.exit(-1);
	}
      }
    }

    if(kill == false){
      handler.connectionImpossible(
							 new Exception( "ConnectionAcceptor abnomal end." ));
    }
  }

  /**
   * Closes this ConnectionAcceptor
   */
  void close()
  {
    // Set before closing the socket, so that the run loop stops on the pass after the failed accept.
    kill = true;
    try {
      serverSocket.close();

        if (logEnabled) {
          StringBuffer buffer = new StringBuffer() ;
	  buffer.append(KEYWORD).append("The connection waiting of port ").append(port).append(" end.");
          printAccessLog(buffer.toString());
        }
    } catch( IOException e ) {
      handler.connectionImpossible(
							 e);
    }
  }

    
  /**
   * Closes the connection
   */
  synchronized void connectionClosed(int idx,String ipAddress){
    // Synchronized because close reports come from handler threads. The handler hears of the close
    // only in closeReport mode, but the slot is freed in both modes.
    if(closeReport){
      handler.closeConnection( idx );
    }
    connectedList[idx] = -1;

    if (logEnabled) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(KEYWORD).append("Connection(port ").append(port).append(") with ").append(ipAddress).append(" was closed.");
      printAccessLog(buffer.toString());
    }

  }

  /**
   * Called only when logEnabled, which guarantees logService is non-null.
   */
  private void printAccessLog(String message){

    logService.log(LogService.LOG_DEBUG, message);
    return;
  }
}
