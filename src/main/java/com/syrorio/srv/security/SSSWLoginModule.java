package com.syrorio.srv.security;

/**
 * LoginModule for the SilverStream Native Login Authentication.
 */

public class SSSWLoginModule extends AgLoginModule
{

   /**
    * Returns the Realm String of this module.
    */

   protected String getRealm()
   {
      // The realm string this native login module reports to AgLoginModule.
      return "SSSW";
   }

}
