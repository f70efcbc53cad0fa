package belvinor.service.connmgr;

/**
 * A handler bound by the connection manager.
 * Returned by the <code>bind()</code> methods of the ConnectionManagerService and
 * used to unbind the handler or to report closed connections.
 */

public interface BoundHandler {
}
