package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;

/**
 * <p>
 * Monitors the operating systems network interfaces for changes and notifies registered handlers whenever a change is detected.
 * </p>
 *
 */
public class NetworkInterfaceWatcher extends AWorker
{
    /**
     * DELAY is the pause between interface scans. It is applied in delay() on top of whatever
     * pause the base worker adds.
     */
    private static final Logger log = LoggerFactory.getLogger( NetworkInterfaceWatcher.class );
    private static final long DELAY = 10000L;
    /**
     * Guarded by this watcher's monitor, through the synchronized add, remove and copy methods.
     * Because it is a Set, registering the same handler twice still gives one notification per
     * change.
     */
    private final Set<INetworkInterfaceHandler> handlers = new HashSet<INetworkInterfaceHandler>();
    /**
     * Guarded by its own monitor, not by this, so address reads never wait behind handler
     * registration.
     */
    private final Set<InetAddress> addresses = new HashSet<InetAddress>();
    /**
     * Set only after the worker's first scan and cleared again in finish(). While false,
     * getAddresses() scans on the caller's thread.
     */
    private boolean initialized = false;

    private static NetworkInterfaceWatcher instance;

    /**
     * <p>
     * Static factory for returning the singleton instance of the watcher
     * </p>
     *
     * @return Singleton instance of the watcher
     */
    public static synchronized NetworkInterfaceWatcher getInstance()
    {
        // The first call both creates and starts the worker. The synchronized method ensures that
        // only one instance is ever created.
        if ( instance == null )
        {
            instance = new NetworkInterfaceWatcher();
            instance.start();
        }
        return instance;
    }

    /**
     * <p>
     * Private Constructor
     * </p>
     */
    private NetworkInterfaceWatcher()
    {
        super( "NIWatcher" );
    }

    /**
     * @see com.renrilin.utils.AWorker#start()
     */
    @Override
    public void start()
    {
        super.start();
    }

    /**
     * @see com.renrilin.utils.AWorker#stop()
     */
    @Override
    public void stop()
    {
        super.stop();
    }

    /**
     * <p>
     * Adds the given INetworkInterfaceHandler as a handler for network interface changes.
     * </p>
     *
     * @param handler
     *        Handler to add
     */
    public final synchronized void addHandler( INetworkInterfaceHandler handler )
    {
        this.handlers.add( handler );
    }

    /**
     * <p>
     * Removes the given INetworkInterfaceHandler as a handler for network interface changes.
     * </p>
     *
     * @param handler
     *        Handler to remove
     */
    public final synchronized void removeHandler( INetworkInterfaceHandler handler )
    {
        this.handlers.remove( handler );
    }

    /**
     * <p>
     * Returns a <code>List</code> containing all <code>INetworkInterfaceHandler</code>'s registered for notification on change.
     * </p>
     *
     * @return All the <code>INetworkInterfaceHandler</code>'s registered with this watcher.
     */
    private final synchronized List<INetworkInterfaceHandler> getHandlers()
    {
        // Handlers are notified from this copy. A handler may then add or remove handlers during a
        // callback without disturbing the loop, and callbacks run without holding this monitor.
        return new ArrayList<INetworkInterfaceHandler>( handlers );
    }

    /**
     * <p>
     * Returns the current set of <code>InetAddress</code>'s used by the system.
     * </p>
     *
     * @return <code>InetAddress</code>'s of the system.
     */
    public Set<InetAddress> getAddresses()
    {
        synchronized ( addresses )
        {
            // Before the worker has scanned, callers would otherwise see an empty set, so a
            // synchronous scan is done here.
            if ( ! initialized )
            { // initialize the address list if it hasn't run yet
                populateAddresses();
            }
            // A copy is returned so that later rescans never change a set the caller is holding.
            return new HashSet<InetAddress>( this.addresses );
        }
    }

    /**
     * <p>
     * Populates the initial set of <code>InetAddress</code>'s for this system.
     * </p>
     * <p/>
     */
    private void populateAddresses()
    {
        try
        {
            // If this throws, the catch below leaves the previous address set untouched, because
            // clear() is never reached.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            synchronized ( addresses )
            {
                // Clearing and refilling both happen under the lock, so a reader sees either the
                // old set or the complete new one, never a partial set.
                addresses.clear();
                while ( interfaces.hasMoreElements() )
                {
                    NetworkInterface itef = interfaces.nextElement();
                    Enumeration<InetAddress> ie = itef.getInetAddresses();
                    while ( ie.hasMoreElements() )
                    {
                        addresses.add( ie.nextElement() );
                    }
                }
                log.trace( "Done populating inet addresses: {}", addresses );
            }
        }
        catch ( SocketException e )
        {
            DebugException d = new DebugException( "SocketException getting network interfaces! " + e, e );
            log.warn( d.getMessage(), d );
        }
    }

    /**
     * <p>
     * Initializes the class upon this threads initial running.
     * </p>
     * <p/>
     * <p>
     * Ensures that the internal address information has been initialized.
     * </p>
     *
     * @throws Exception
     *         If there is a problem initializing.
     * @see com.renrilin.utils.AWorker#initialize()
     */
    protected void initialize() throws Exception
    {
        super.initialize();
        populateAddresses();
        // Set only after the first populate, so getAddresses() stops scanning for itself once the
        // worker has a result.
        initialized = true;
    }

    /**
     * <p>
     * Checks the current state of the local network interfaces and notifies any handlers of changes.
     * </p>
     *
     * @throws Throwable
     *         If there is a problem doing the work.
     * @see com.renrilin.utils.AWorker#doWork()
     */
    protected void doWork() throws Throwable
    {
        // This is a copy of the old set, so the repopulate below does not change it. For example,
        // old {a, b} and new {b, c} give added [c] and removed {a}.
        Set<InetAddress> removed = getAddresses();
        populateAddresses(); // repopulate our list
        List<InetAddress> added = new ArrayList<InetAddress>();
        synchronized ( addresses )
        {
            for ( InetAddress addr : addresses )
            { // go through our new list, and identify any addresses that aren't in the removed list
                if ( !removed.contains( addr ) )
                {
                    added.add( addr );
                }
            }
            // After this loop, removed holds only the old addresses that are no longer present.
            Iterator<InetAddress> iterator = removed.iterator();
            while ( iterator.hasNext() )
            { // take out any addresses that are still in our address list
                InetAddress addr = iterator.next();
                if ( addresses.contains( addr ) )
                {
                    iterator.remove();
                }
            }
        }

        // Handlers are called only on a real change. Either collection may still be empty.
        if ( added.size() > 0 || removed.size() > 0 )
        { // we have to notify folks!
            List<INetworkInterfaceHandler> copy = getHandlers();
            log.info( "NIW:: Changed - added: {}, removed={}", added, removed);            
            for ( INetworkInterfaceHandler handler : copy )
            {
                // Callbacks run on the worker thread after the address lock is released. If a
                // handler throws, the handlers after it miss this round.
                handler.changedAddresses( added, removed );
            }
        }
    }

    /**
     * <p>
     * Goes to sleep for a predetermined period of time.
     * </p>
     *
     * @throws InterruptedException
     *         If the thread is interrupted during sleep
     * @see com.renrilin.utils.AWorker#delay()
     */
    protected void delay() throws InterruptedException
    {
        super.delay();
        ThreadUtils.wait( this, DELAY );
    }

    /**
     * <p>
     * Cleans up internal data-structures when the worker thread exits.
     * </p>
     *
     * @see com.renrilin.utils.AWorker#finish()
     */
    protected void finish()
    {
        super.finish();
        synchronized ( addresses )
        {
            // Clearing here, together with resetting initialized, makes a later start() rescan
            // from nothing.
            addresses.clear();
        }
        initialized = false;
    }

    /**
     * <p>
     * Handles any exceptions that occur during any stage of processing.
     * </p>
     * <p/>
     * <p>
     * Inspects the thrown <code>Throwable</code> and returns a <code>boolean</code> indicating if the worker thread should handle this
     * <code>Throwable</code> or not.
     * </p>
     *
     * @param e
     *        Throwable to be handled
     * @return <code>true</code> if this thead should decide how to handle this <code>Throwable</code>, <code>false</code> otherwise.
     * @see com.renrilin.utils.AWorker#handleException(Throwable)
     */
    protected boolean handleException( Throwable e )
    {
        // A SocketException is logged at INFO and every other throwable at WARN. Both paths still
        // reach the same return decision below.
        Level lvl = Level.WARN;
        if ( e instanceof SocketException )
        {
            lvl = Level.INFO;
        }
        DebugException d = new DebugException( "NIW:: Exception in NetworkInterfaceWatcher! " + e, e );
        log.log( lvl, d.getMessage(), d );
        if ( e instanceof Error )
        { // there's a serious problem here
            // Only an Error returns false. Every other throwable pauses and then returns true.
            return false;
        }
        // delay for a while an allow handling to take place
        ThreadUtils.wait( this, 300000L );
        return true;
    }

    /**
     * <p>
     * Interface for INetworkInterfaceHandler's.
     * </p>
     */
    public interface INetworkInterfaceHandler
    {
        /**
         * <p>
         * Called with any changes to the system <code>InetAddress</code> set.
         * </p>
         *
         * @param added
         *        <code>InetAddress</code>'s that have been added, or an empty <code>List</code> if no changes have occurred.
         * @param removed
         *        <code>InetAddress</code>'s that have been removed, or an empty <code>List</code> if no changes have occurred.
         */
        public void changedAddresses( Collection<InetAddress> added, Collection<InetAddress> removed );
    }

    /**
     * Test entry point
     */
    public static void main( String[] args )
    {
        try
        {
            // This is a manual check. It prints the addresses and logs changes. The first Enter
            // restarts the watcher and the second stops it.
            NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
            Collection<InetAddress> addresses = watcher.getAddresses();
            System.out.println( "Initial addresses=" + addresses );
            watcher.addHandler( new INetworkInterfaceHandler()
            {
                public void changedAddresses( Collection<InetAddress> added, Collection<InetAddress> removed )
                {
                    log.info( "TEST: added={}", added );
                    log.info( "TEST: removed={}", removed );
                }
            } );
            watcher.start();
            waitForInput();
            log.info( "Restarting watcher!" );
            watcher.stop();
            watcher.start();
            waitForInput();
            log.info( "Stopping watcher" );
            watcher.stop();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    private static void waitForInput() throws IOException
    {
        // The reader is deliberately not closed. Closing it would close System.in, and the second
        // waitForInput() would then fail.
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        in.readLine();
    }
}
