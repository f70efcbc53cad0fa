package belvinor.service.connmgr;

/**
 * Defines the configuration of a handler used by the ConnectionManagerService.
 *
 */
public interface HandlerConfiguration {

    /**
     * Defines the handler needed level of concurrency.
     * This is the number of clients connections that can
     * be handled in parallel by the handler.
     * 
     * @return The level of concurrency of the handler.
     */
    int getConcurrency();
}
