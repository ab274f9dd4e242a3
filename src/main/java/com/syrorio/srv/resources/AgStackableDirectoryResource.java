/*
 * Directory resource subclass whose class load resolves its own class by name and exits the
 * process with status 1 if that fails.
 */
package com.syrorio.srv.resources;

public class AgStackableDirectoryResource extends AgDirectoryResource
{
  protected static int ATTR_SEARCH_DIRECTORIES = -1;
  protected static int ATTR_SEARCH_ROOT_IS_WEBMASTER = -1;

  static
  {
	Attribute attr = null;
	Class cls = null;
	
	try
	{
		cls = Class.forName("com.syrorio.srv.resources.AgStackableDirectoryResource");

	}
	catch (Exception ex)
	{
		ex.printStackTrace();
		System.exit(1);
	}
  }
}
