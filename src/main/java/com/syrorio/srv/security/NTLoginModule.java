package com.syrorio.srv.security;

/**
* A <code>LoginModule</code> to fetch login credentials for NT users.
* 
*/
public class NTLoginModule extends AgLoginModule 
{
  protected String getRealm() 
  {
    // Realm tag for NT credentials.
    return "NT";
  } // getRealm
}
