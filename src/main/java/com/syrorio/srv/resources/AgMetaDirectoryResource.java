package com.syrorio.srv.resources;

/**
 * AgMetaDirectoryResource is derived from AgDirectoryResource.
 */
public class AgMetaDirectoryResource extends AgDirectoryResource
{
}
