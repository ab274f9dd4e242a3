package com.syrorio.srv.busobj;

import java.util.Vector;

/**
 * This class stores the following data for trigger processing.
 * @attribute listeners A list (vector) of listeners that should be notified.
 * @attribute events A list(vector) of events that should be passed to the listeners in the same order as the listeners. 
 * @attribute loaders A list(vector) of classloaders that should be used to invoke the listeners.
 */ 

public class TableEventProgress {
	/**
	 * The three vectors are parallel, so index i of each belongs together. The constructor keeps
	 * the caller's vectors themselves.
	 */
	private Vector m_listeners; 
	private Vector m_events; 
	private Vector m_loaders;

	public TableEventProgress(Vector l, Vector e, Vector loaders)
	{
		m_listeners = l;
		m_events = e;
		m_loaders = loaders;
	}

	public Vector getListeners() 	{	return m_listeners; }
	public Vector getEvents() {	return m_events;} 
	public Vector getLoaders() { return m_loaders; }
}
