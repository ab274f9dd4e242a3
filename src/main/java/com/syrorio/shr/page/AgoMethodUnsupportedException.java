package com.syrorio.shr.page;

import javax.servlet.ServletException;

/** A page was asked for with an HTTP method that pages don't serve (only GET, HEAD and POST). */
public class AgoMethodUnsupportedException extends ServletException
{
    public AgoMethodUnsupportedException(String method)
    {
        super(method);
    }
}
