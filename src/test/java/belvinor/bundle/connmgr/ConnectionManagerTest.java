/*
 * Tests the connection manager bundle on an embedded Felix framework that is started once for the
 * whole class, passing its system bundle context to each BundleActivatorImpl and taking the
 * service back from the registry. Recorder serves as both handler and configuration, turning every
 * callback into a line in a blocking queue so a test can wait on next() for the events in order,
 * and RecordingLog keeps LogService entries for the access log tests. The helpers start, bound and
 * connect record what they create. After each test, release() unbinds those handles, closes those
 * sockets, stops those activators, unregisters the log and clears the system properties.
 */
package belvinor.bundle.connmgr;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import belvinor.service.connmgr.BoundHandler;
import belvinor.service.connmgr.ConnectionHandler;
import belvinor.service.connmgr.ConnectionManagerException;
import belvinor.service.connmgr.ConnectionManagerService;
import belvinor.service.connmgr.HandlerConfiguration;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

/**
 * The jobs of the bundle, on an embedded Apache Felix whose system bundle context is handed to
 * BundleActivatorImpl; the service is taken from the framework's registry.
 */
public class ConnectionManagerTest
{
    /**
     * Interface name used to look the service up, and to check through getServiceReference that it
     * is registered or gone.
     */
    private static final String SERVICE    = "belvinor.service.connmgr.ConnectionManagerService";
    /**
     * Property keys the tests set before starting the bundle; release() clears each one so a
     * setting does not carry into the next test.
     */
    private static final String ACCESS_LOG = "belvinor.connmgr.access.log";
    private static final String RETRY_WAIT = "belvinor.connmgr.accept.retry.wait";
    private static final String VM_EXIT    = "belvinor.tsubasa.vm.exit";
    private static final InetAddress   LOOPBACK  = InetAddress.getLoopbackAddress();
    private static final InetAddress[] ADDRESSES = { LOOPBACK };

    /**
     * Shared by all tests: set in startFelix, stopped in stopFelix; context is the system bundle
     * context given to every activator.
     */
    private static Framework     felix;
    private static BundleContext context;

    private final List<BundleActivatorImpl> activators = new ArrayList<BundleActivatorImpl>();
    private final List<BoundHandler>        bounds     = new ArrayList<BoundHandler>();
    /**
     * Recorder adds accepted sockets from the manager's threads, so this list lets those adds and
     * release()'s loop run together without a ConcurrentModificationException.
     */
    private final List<Socket>              sockets    = new CopyOnWriteArrayList<Socket>();
    /**
     * Holds the service from the latest start(); release() unbinds every recorded handle through
     * it.
     */
    private ConnectionManagerService service;
    private RecordingLog             log;
    private ServiceRegistration      logRegistration;

    @BeforeClass
    public static void startFelix() throws Exception
    {
	Map<String, String> config = new HashMap<String, String>();
	config.put(Constants.FRAMEWORK_STORAGE, "target/test-felix-cache");
	// Storage is wiped on the first init, so bundles cached by an earlier run are not reloaded.
	config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
	felix = new FrameworkFactory().newFramework(config);
	felix.start();
	context = felix.getBundleContext();
    }

    @AfterClass
    public static void stopFelix() throws Exception
    {
	felix.stop();
	felix.waitForStop(10000);
    }

    @After
    public void release() throws Exception
    {
	// Handles are unbound while service still refers to a started bundle; the activators are
	// stopped only after that.
	for (BoundHandler bound : bounds) {
	    service.unbind(bound);
	}
	for (Socket socket : sockets) {
	    socket.close();
	}
	for (BundleActivatorImpl activator : activators) {
	    activator.stop(context);
	}
	if (logRegistration != null) {
	    logRegistration.unregister();
	}
	System.clearProperty(ACCESS_LOG);
	System.clearProperty(RETRY_WAIT);
	System.clearProperty(VM_EXIT);
    }

    //*****************************************************************
    //
    //   BundleActivatorImpl
    //
    //*****************************************************************
    @Test
    public void startRegistersTheService() throws Exception
    {
	assertTrue(start() instanceof ConnectionManagerServiceImpl);
    }

    @Test
    public void accessLogTakesTheLogServiceAndFailsWithoutOne() throws Exception
    {
	// With the access log on but no LogService registered, start must throw and leave the service
	// unregistered.
	System.setProperty(ACCESS_LOG, "true");
	try {
	    new BundleActivatorImpl().start(context);
	    fail("started without a LogService");
	} catch (Exception expected) {
	    assertNull(context.getServiceReference(SERVICE));
	}
	registerLog();
	start();
	// A non-null list of using bundles means the started activator now holds the LogService.
	assertNotNull(logRegistration.getReference().getUsingBundles());
    }

    @Test
    public void stopUnregistersAndReleasesTheLogServiceOnce() throws Exception
    {
	registerLog();
	ServiceReference logReference = logRegistration.getReference();
	context.getService(logReference); // this test's own use, which no stop may release
	System.setProperty(ACCESS_LOG, "true");
	BundleActivatorImpl activator = new BundleActivatorImpl();
	activator.start(context);
	// Stopping twice: since the test holds its own use, a second unget by stop would show up as
	// the log no longer being used.
	activator.stop(context);
	activator.stop(context);
	assertNull(context.getServiceReference(SERVICE));
	assertNotNull("a second stop released the LogService again", logReference.getUsingBundles());
	context.ungetService(logReference);
	// Null only after the test's unget, so the activator released its own use exactly once.
	assertNull("stop kept the LogService", logReference.getUsingBundles());
    }

    //*****************************************************************
    //
    //   bind, closedReport, unbind
    //
    //*****************************************************************
    @Test
    public void bindHandsEachConnectionToTheHandlerUntilItIsClosed() throws Exception
    {
	Recorder handler = new Recorder(1);
	int port = freePort();
	bound(start().bind(handler, port, ADDRESSES, handler));
	// The written byte is read back through the socket the handler got, proving it is this
	// connection; the first client id is 0.
	connect(port).getOutputStream().write('x');
	assertEquals("handle 0", handler.next());
	assertEquals('x', handler.accepted.get(0).getInputStream().read());
	// Closing the handed socket is what produces the "close 0" event.
	handler.accepted.get(0).close();
	assertEquals("close 0", handler.next());
    }

    @Test
    public void bindWithABacklogBelowOne() throws Exception
    {
	Recorder handler = new Recorder(1);
	int port = freePort();
	// A backlog of 0 still accepts connections.
	bound(start().bind(handler, port, ADDRESSES, handler, 0));
	connect(port);
	assertEquals("handle 0", handler.next());
	handler.accepted.get(0).close();
	assertEquals("close 0", handler.next());
    }

    @Test
    public void withoutCloseReportTheSlotIsFreedByClosedReport() throws Exception
    {
	Recorder handler = new Recorder(1);
	int port = freePort();
	BoundHandler bound = bound(start().bind(handler, port, ADDRESSES, handler, 5, false));
	connect(port);
	assertEquals("handle 0", handler.next());
	Socket socket = handler.accepted.get(0);
	// With close reporting off the handler gets a plain java.net.Socket, and closing it does not
	// free the slot: with concurrency 1 the next client is refused until closedReport is called
	// with the handle, id 0 and that socket, after which id 0 is given out again.
	assertEquals(Socket.class, socket.getClass());
	socket.close();
	connect(port);
	assertEquals("impossible Connection max over.", handler.next());
	service.closedReport(bound, 0, socket);
	connect(port);
	assertEquals("handle 0", handler.next());
    }

    @Test
    public void fullSlotsRefuseConnectionsUntilOneIsFreed() throws Exception
    {
	// Concurrency 2: ids 0 and 1 fill the slots, a third client is refused and its socket closed
	// by the manager (read gives -1), and after id 0 is closed the next client gets id 0 again.
	Recorder handler = new Recorder(2);
	int port = freePort();
	bound(start().bind(handler, port, ADDRESSES, handler));
	connect(port);
	assertEquals("handle 0", handler.next());
	connect(port);
	assertEquals("handle 1", handler.next());
	Socket refused = connect(port);
	assertEquals("impossible Connection max over.", handler.next());
	assertEquals(-1, refused.getInputStream().read());
	handler.accepted.get(0).close();
	assertEquals("close 0", handler.next());
	connect(port);
	assertEquals("handle 0", handler.next());
    }

    @Test
    public void unbindClosesThePortAndIgnoresUnknownHandles() throws Exception
    {
	Recorder handler = new Recorder(1);
	int port = freePort();
	ConnectionManagerService service = start();
	BoundHandler bound = service.bind(handler, port, ADDRESSES, handler);
	// A repeated unbind and an unbind of a handle never bound must both return without throwing.
	service.unbind(bound);
	service.unbind(bound);
	service.unbind(new BoundHandlerImpl());
	try {
	    // ConnectException is expected because nothing listens on the port after unbind.
	    connect(port);
	    fail("the port is still open");
	} catch (ConnectException expected) {
	}
	assertFalse(handler.events.contains("handle 0"));
    }

    @Test
    public void bindFailsOnABadConcurrencyOrAPortInUse() throws Exception
    {
	ConnectionManagerService service = start();
	Recorder none = new Recorder(0);
	try {
	    // A concurrency of 0 must make bind throw ConnectionManagerException.
	    bound(service.bind(none, freePort(), ADDRESSES, none));
	    fail("bound with no slot");
	} catch (ConnectionManagerException expected) {
	}
	Recorder handler = new Recorder(1);
	// Port 0 gets an ephemeral port; holding it open makes the bind on the same port fail.
	try (ServerSocket taken = new ServerSocket(0, 1, LOOPBACK)) {
	    bound(service.bind(handler, taken.getLocalPort(), ADDRESSES, handler));
	    fail("bound on a port in use");
	} catch (ConnectionManagerException expected) {
	}
    }

    @Test
    public void aFailingHandlerIsReportedAndAcceptingGoesOn() throws Exception
    {
	Recorder handler = new Recorder(1);
	// The handler records "handle 0" and then throws; expected are the exception report with its
	// id, then the close, a server-closed socket, and a freed slot so the next client gets id 0.
	handler.failure = new IllegalStateException("broken");
	int port = freePort();
	bound(start().bind(handler, port, ADDRESSES, handler));
	Socket failed = connect(port);
	assertEquals("handle 0", handler.next());
	assertEquals("exception 0 broken", handler.next());
	assertEquals("the failed connection kept its slot", "close 0", handler.next());
	assertEquals(-1, failed.getInputStream().read());
	handler.failure = null;
	connect(port);
	assertEquals("handle 0", handler.next());
    }

    @Test
    public void vmExitEndsTheVmOnAnError() throws Exception
    {
	final BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
	System.setProperty(VM_EXIT, "true");
	// Allows every permission but intercepts exit: the status is queued and a SecurityException
	// thrown so the test JVM keeps running.
	System.setSecurityManager(new SecurityManager() {
		public void checkPermission(Permission permission)
		{
		}

		public void checkExit(int status)
		{
		    exits.add(status);
		    throw new SecurityException("exit " + status);
		}
	    });
	try {
	    Recorder handler = new Recorder(1);
	    handler.failure = new Error("fatal");
	    int port = freePort();
	    bound(start().bind(handler, port, ADDRESSES, handler));
	    connect(port);
	    // An Error from the handler, with the exit property on, must lead to an exit with status
	    // -1 within 5 seconds.
	    assertEquals(Integer.valueOf(-1), exits.poll(5, TimeUnit.SECONDS));
	} finally {
	    // Removed in finally so later tests run without the intercepting manager.
	    System.setSecurityManager(null);
	}
    }

    //*****************************************************************
    //
    //   Access log, retry wait, exception
    //
    //*****************************************************************
    @Test
    public void accessLogRecordsEachStepAtDebugLevel() throws Exception
    {
	registerLog();
	System.setProperty(ACCESS_LOG, "true");
	ConnectionManagerService service = start();
	Recorder handler = new Recorder(1);
	int port = freePort();
	BoundHandler bound = service.bind(handler, port, ADDRESSES, handler);
	connect(port);
	assertEquals("handle 0", handler.next());
	connect(port);
	assertEquals("impossible Connection max over.", handler.next());
	handler.accepted.get(0).close();
	service.unbind(bound);
	// Level 4 is LogService.LOG_DEBUG; this piece is shared by the "established" and "closed"
	// entries.
	String client = "(port " + port + ") with 127.0.0.1 was ";
	List<String> expected = Arrays.asList(
	    "4 ACCESSLOG : The connection waiting of port " + port + " start",
	    "4 ACCESSLOG : The connection request from 127.0.0.1 with port " + port + ".",
	    "4 ACCESSLOG : Connection" + client + "established.",
	    "4 ACCESSLOG : Access denied, because the maximum of connection(port " + port + ") was over.",
	    "4 ACCESSLOG : Connection" + client + "closed.",
	    "4 ACCESSLOG : The connection waiting of port " + port + " end.");
	// containsAll checks that each entry appears, not their order.
	assertTrue(log.entries.toString(), log.entries.containsAll(expected));
    }

    @Test
    public void retryWaitIsClampedAnnouncedAndSleptAfterAnAcceptError() throws Exception
    {
	registerLog();
	System.setProperty(ACCESS_LOG, "true");
	System.setProperty(RETRY_WAIT, "5000");
	ConnectionManagerService service = start();
	assertTrue(log.entries.toString(),
		   log.entries.contains("4 ServerSocket#accept retry wait time ===> 1000"));
	Recorder handler = new Recorder(1);
	int port = freePort();
	String waiting = "4 ACCESSLOG : The connection waiting of port " + port + " start";
	BoundHandler bound = service.bind(handler, port, ADDRESSES, handler);
	// Waiting for the first "start" entry makes sure the accept loop is running before unbind.
	awaitEntries(waiting, 1);
	long begin = System.nanoTime();
	service.unbind(bound); // the closed socket makes accept fail
	assertTrue(handler.next().startsWith("impossible ServerSocket accept error"));
	awaitEntries(waiting, 2); // the loop's next pass comes after the wait
	// The second "start" entry comes only after the retry wait, so at least 1000 ms have passed
	// since unbind.
	assertTrue(System.nanoTime() - begin >= TimeUnit.MILLISECONDS.toNanos(1000));
    }

    @Test
    public void exceptionKeepsItsCause()
    {
	IOException cause = new IOException("refused");
	ConnectionManagerException e = new ConnectionManagerException("bind failed", cause);
	assertSame(cause, e.getNestedException());
	// The message is built as the given text, a colon, and the cause's toString().
	assertEquals("bind failed:java.io.IOException: refused", e.getMessage());
    }

    //*****************************************************************
    //
    //   Helpers
    //
    //*****************************************************************
    private ConnectionManagerService start() throws Exception
    {
	BundleActivatorImpl activator = new BundleActivatorImpl();
	activator.start(context);
	// Recorded so release() stops it after the test.
	activators.add(activator);
	ServiceReference reference = context.getServiceReference(SERVICE);
	assertNotNull(reference);
	service = (ConnectionManagerService) context.getService(reference);
	return service;
    }

    private void registerLog()
    {
	log = new RecordingLog();
	// Registered with no properties; the activators find it by interface name.
	logRegistration = context.registerService(LogService.class.getName(), log, null);
    }

    private void awaitEntries(String entry, int count) throws InterruptedException
    {
	// Polls up to 500 times, 10 ms apart, about 5 seconds; the lock is needed because frequency
	// iterates the synchronized list.
	for (int i = 0; i < 500; i++) {
	    synchronized (log.entries) {
		if (Collections.frequency(log.entries, entry) >= count) {
		    return;
		}
	    }
	    Thread.sleep(10);
	}
	fail("never logged " + count + " times: " + entry);
    }

    private BoundHandler bound(BoundHandler bound)
    {
	bounds.add(bound);
	return bound;
    }

    private Socket connect(int port) throws IOException
    {
	Socket socket = new Socket(LOOPBACK, port);
	sockets.add(socket);
	return socket;
    }

    private static int freePort() throws IOException
    {
	// Binding port 0 makes the system pick a free port, which is read and then released when the
	// socket closes.
	try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
	    return socket.getLocalPort();
	}
    }

    /**
     * Records each callback as a line, and keeps the sockets handed to it.
     */
    private class Recorder
	implements ConnectionHandler, HandlerConfiguration
    {
	final BlockingQueue<String> events   = new LinkedBlockingQueue<String>();
	/**
	 * Keyed by client id; since ids are reused, a later connection with the same id replaces the
	 * earlier socket.
	 */
	final Map<Integer, Socket>  accepted = new ConcurrentHashMap<Integer, Socket>();
	final int                   concurrency;
	/**
	 * Volatile because the test thread sets it while the manager's threads read it in
	 * handleConnection.
	 */
	volatile Throwable          failure;

	Recorder(int concurrency)
	{
	    this.concurrency = concurrency;
	}

	public int getConcurrency()
	{
	    return concurrency;
	}

	public void handleConnection(Socket socket, int clientId)
	{
	    accepted.put(clientId, socket);
	    // Added to the test's list so release() closes the server side too.
	    sockets.add(socket);
	    events.add("handle " + clientId);
	    // failure must be an Error or a RuntimeException; an Error is rethrown as it is, anything
	    // else is cast.
	    if (failure instanceof Error) {
		throw (Error) failure;
	    } else if (failure != null) {
		throw (RuntimeException) failure;
	    }
	}

	public void closeConnection(int clientId)
	{
	    events.add("close " + clientId);
	}

	public void connectionImpossible(Exception exception)
	{
	    events.add("impossible " + exception.getMessage());
	}

	public void handleException(int clientId, Throwable exception)
	{
	    events.add("exception " + clientId + " " + exception.getMessage());
	}

	String next() throws InterruptedException
	{
	    // Gives null after 5 seconds, so an expected event that never arrives fails the assertion
	    // instead of hanging the test.
	    return events.poll(5, TimeUnit.SECONDS);
	}
    }

    /**
     * A LogService that keeps each entry as its level and message.
     */
    private static class RecordingLog
	implements LogService
    {
	/**
	 * Synchronized because entries are added from the manager's threads while tests read them.
	 */
	final List<String> entries = Collections.synchronizedList(new ArrayList<String>());

	public void log(int level, String message)
	{
	    entries.add(level + " " + message);
	}

	/**
	 * The other variants drop the reference and the exception, so every entry is just the level
	 * and the message.
	 */
	public void log(int level, String message, Throwable exception)
	{
	    log(level, message);
	}

	public void log(ServiceReference reference, int level, String message)
	{
	    log(level, message);
	}

	public void log(ServiceReference reference, int level, String message, Throwable exception)
	{
	    log(level, message);
	}
    }
}
