/*
 * Empty BoundHandler used only as an identity key mapping to its acceptor.
 */
package belvinor.bundle.connmgr;

import belvinor.service.connmgr.BoundHandler;

public class BoundHandlerImpl
    implements BoundHandler
{
}
