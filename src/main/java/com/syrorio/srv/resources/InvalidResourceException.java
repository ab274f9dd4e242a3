package com.syrorio.srv.resources;

/**
 * An exception that indicates that a Java resource object could not be
 * evaluated as a complete Ambry resource.
 *
 */

public class InvalidResourceException extends Exception
	{

/**
 * Constructs an exception from a storage identifier and a store.
 *
 * @param id the identifier of the resource that could not be loaded.
 * @param store the store or catalog that tried to instantiate the resource.
 */

public InvalidResourceException (String id, ResourceStore store)
	{
	// The message is the store's string form, the id in brackets, then fixed text. Store "S" and
	// id "42" give "S[42]: loadResource failed.".
	super(store + "[" + id +"]: loadResource failed.");
	}

/**
 * Constructs an exception from a message.
 * @param message the message.
 */
public InvalidResourceException (String message)
	{
	super(message);
	}
	}
