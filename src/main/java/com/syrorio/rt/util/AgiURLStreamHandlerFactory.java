package com.syrorio.rt.util;

import java.net.URLStreamHandlerFactory;

/**
 * A URL stream handler factory whose connections ask userLogin for a login when a server wants
 * one.
 */
public interface AgiURLStreamHandlerFactory extends URLStreamHandlerFactory
{
    void setUserLogin(AgiUserLogin userLogin);
}
