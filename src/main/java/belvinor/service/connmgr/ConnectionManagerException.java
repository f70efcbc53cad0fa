package belvinor.service.connmgr;

import java.io.IOException;

/**
 * An exception raised by the ConnectionManagerService.
 */
public class ConnectionManagerException extends IOException {
    	
	/**
	 * Stays null when built from a message alone.
	 */
	private Exception nestedException;

    public ConnectionManagerException(String message) {
        super(message);
    }
 	
    public ConnectionManagerException(String message, Exception e) {
        // The cause text is appended to the message; a null cause throws NullPointerException
        // here.
        super(message+":"+e.toString());
        nestedException=e;
    }
 
    /**
     * Returns the nested exception or null
     */
    public Exception getNestedException() {
        return nestedException;
    }  
 
}
