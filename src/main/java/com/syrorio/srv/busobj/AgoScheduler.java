package com.syrorio.srv.busobj;

import com.syrorio.srv.http.httpd;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Business object producer that runs its listeners on a schedule.
 * Listeners are added and removed the same way as with other producers;
 * each one also gets a timer that fires at the next scheduled time.
 */
public class AgoScheduler extends AgoBusinessObjectProducer
               implements AgiScheduledEventProducer
{
    /**
     * Keyed by PvObjectHolderEntry.getUniqueName(busClass, dbName); each value is the handle
     * returned by registerTimer. The table comes from the server, so other holders of it see the
     * same entries.
     */
    private Hashtable m_timers = null;

    /**
     * constructor
     * 
     * @param server
     *            reference to the server object
     */
    public AgoScheduler ( httpd server )
    {
        // Listeners of this producer are kept in the server's scheduled object holder.
        super( server, server.getScheduledObjectHolder() );
        //reference to the timers
        m_timers = server.getScheduledTimers();
    }

    /**
     * add listener
     * 
     * @param in_busClass
     *            name of the business object to schedule
     * @param in_dbName
     *            name of the database to create the session against
     * @param in_persistentSession
     *            true to create a persistent session
     * @param in_schedule
     *            business object schedule
     * @param in_startDate
     *                 begin the schedule on or after this date
     * @param in_endDate
     *                 stop the schedule by this date
     */
    public void addScheduledListener( String in_busClass,
                                      String in_dbName,
                                      boolean in_persistentSession, 
                                      String[] in_schedule, 
                                      String in_startDate, 
                                      String in_endDate )
    {
        //add to objectHolder for persistence
        super.addListener( in_busClass, in_dbName, in_persistentSession );

        //schedule the timer
        scheduleTimer( in_busClass, in_dbName, in_schedule, in_startDate, in_endDate );
    }

    /**
     * remove listener, same as super remove listener requiring
     * business class and database name, also cancel the scheduled timer.
     * @param in_busClass
     *            name of the business object to schedule
     * @param in_dbName
     *            name of the database to create the session against
     */   
    public boolean removeListener( String in_busClass, String in_dbName )
    {
        //first cancel the timer
    	Object timer = m_timers.get( PvObjectHolderEntry.getUniqueName( in_busClass, in_dbName ) );
        // The timer is cancelled before the listener is removed. cancelTimer ignores null, so a
        // listener with no timer is fine.
        cancelTimer( timer );

        //then remove in super
        boolean result = super.removeListener( in_busClass, in_dbName );
        return result;
    }

    /**
     * cancel all the timers for the specified database name
     * @param in_dbName
     */
    public void cancelTimersForDB( String in_dbName )
    {
    	//cancel all the timers
        Enumeration enumeration = m_timers.keys();
        while( enumeration.hasMoreElements() )
        {
            // Keys are unique names as built by getUniqueName, which isSameDB compares against the
            // database name.
            String uniqueName = (String)enumeration.nextElement();
            //cancel if same database
            if( PvObjectHolderEntry.isSameDB( uniqueName, in_dbName ) )
            {
            	cancelTimer( m_timers.get( uniqueName ) );
            }
        } 
    }

    /**
     * get info associated with the listener
     * 
     * @param in_busClass
     *            name of the business object to schedule
     * @param in_dbName
     *            name of the database to create the session against
     */
    protected ObjectHolderEntry getListenerInfo( String in_busClass,
                                                 String in_dbName )
    {
        return m_listeners.getObjectHolderEntry( in_busClass, in_dbName );
    }

    /**
     * Registers a timer for the next scheduled run. Returns that timer, or null when the schedule
     * has no further run or the next run time has already passed.
     */
    protected Object scheduleTimer( String in_busClass,
                                    String in_dbName,
                                    String[] in_schedule,
                                    String in_startDate,
                                    String in_endDate )
    {   
        Object timer = null;
        
        // get next schedule
        long next = PvScheduler.scheduleNext( in_schedule, in_startDate, in_endDate );

        //a -1 means no more
        if( next != -1 )
        {
            if( agentDebug( 1 ) )
            {
                dp( "Scheduling " + in_dbName + ":" + in_busClass + " for " + new Date( next ) );
            }

            // how long until next
            long ms = next - System.currentTimeMillis();
            
            // A time in the past is not registered. The object then stops running, and any earlier
            // timer under the same name is left as it was.
            if ( ms < 0 )
            {
            	m_server.errlog( this, "scheduler returned negative value " + ms +
            	    ", so the business object (" + in_dbName + ":" + in_busClass + ") would not be rescheduled." );
            	return null;
            }
            
            // now create a scheduler proxy timertask to do actual call
            AgoScheduledProxy p = new AgoScheduledProxy( m_server,
                                                           this,
                                                           in_busClass,
                                                           in_dbName,
                                                           in_schedule,
                                                           in_startDate,
                                                           in_endDate );

            // before schedule cancel if one exists
            Object old = m_timers.get( PvObjectHolderEntry.getUniqueName( in_busClass, in_dbName ) );
            // The old timer is cancelled first so each unique name holds at most one pending
            // timer.
            cancelTimer( old );
            
            //schedule the timertask
            timer = m_server.getAgentTimer( ).registerTimer( ms, p, null);

            // Whole minutes, rounded down: 90000 ms logs as 1 minute.
            if ( m_server.isTrace() )
                m_server.trace( "Will run " + PvObjectHolderEntry.getUniqueName( in_busClass, in_dbName ) 
                		+ " in " + ( ms / 60000L ) + " minutes" );

            //put the timer in our hashtable
            m_timers.put( PvObjectHolderEntry.getUniqueName( in_busClass, in_dbName ), timer );
            if ( agentDebug( 4 ) )
                m_server.getAgentTimer().dumpQueue();
        }

        return timer;
    }

    protected void cancelTimer(Object timer)
    {
        if ( timer != null )
       		timer = m_server.getAgentTimer().recallTimer(timer);
    }
}
