package belvinor.bundle.connmgr;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * An implementation of BundleActivator for the ConnectionManagerService
 */
public class BundleActivatorImpl
    implements BundleActivator
{
  private final String PROPERTY_KEY = "belvinor.connmgr.access.log";

    private ConnectionManagerServiceImpl connmgrService;
    private ServiceRegistration          registration;
    private LogService                   logService;
    private ServiceReference             reference;

    //*****************************************************************
    //
    //   Public Method (implementation of BundleActivator)
    //
    //*****************************************************************
    // create and register a ConnectionManagerServiceImpl implementation
    public void start(BundleContext bc)
	throws java.lang.Exception
    {
	// Boolean.getBoolean reads a system property. The LogService is required only when access
	// logging is enabled.
	if (Boolean.getBoolean(PROPERTY_KEY) == true) {
	    // When logging is off, reference and logService stay null, and acceptors then skip all
	    // access logging.
	    reference = bc.getServiceReference("org.osgi.service.log.LogService");    
	    if (reference == null) {
		throw new Exception("Fail to get ghe LogService's reference.");
	    } else {
		logService = (LogService) bc.getService(reference);
		if (logService == null) {
		    throw new Exception("Fail to get the LogService.");
		}
	    }
	}

	// A null logService here turns off access logging in every acceptor this service creates.
	connmgrService = new ConnectionManagerServiceImpl(logService);
        registration = bc.registerService("belvinor.service.connmgr.ConnectionManagerService",
                                          connmgrService,
                                          null);
    }


    // unregister a ConnectionManagerServiceImpl implementation
    public void stop(BundleContext bc)
	throws Exception
    {
	// Releases the LogService taken in start. The reference is non-null only if logging was
	// enabled, and is cleared so that a repeated stop does not release it again.
	if(reference != null){
	    bc.ungetService(reference);
	    reference = null;
	}

        // Clearing registration after unregistering makes a repeated stop do nothing.
        if(registration != null){
            registration.unregister();
            registration = null;
        }
    }

}
