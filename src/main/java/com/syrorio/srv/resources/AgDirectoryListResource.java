package com.syrorio.srv.resources;

/**
 * A resource representing a filesystem directory.
 */
public class AgDirectoryListResource extends HTTPResource {
}
