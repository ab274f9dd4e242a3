package com.syrorio.srv.busobj;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

/**
 * Holds the servlet context and the per-request include, error and parameter state.
 */
class AgoHttpRequestContext
{
  private ServletContext m_servletContext = null;
  private HashMap m_includeAttributes = null;
  private HashMap m_errorAttributes = null;
  /**
   * All three holders start null and stay null until set. The getters return the held map or list
   * itself, so callers share and change the same state.
   */
  private ArrayList m_parameterHolderStack = null;

  /**
   * The servlet context is fixed here; no setter replaces it.
   */
  AgoHttpRequestContext(ServletContext servletContext)
  {
    m_servletContext = servletContext;
  }

  /**
   * Getter for servletContext
   *
   */
  ServletContext getServletContext()
  {
    return m_servletContext;
  }

  /**
   * Getter for includeAttributes
   *
   */
  HashMap getIncludeAttributes()
  {
    return m_includeAttributes;
  }

  /**
   * Setter for includeAttributes
   *
   */
  void setIncludeAttributes(HashMap attr)
  {
    m_includeAttributes = attr;
  }

  /**
   * Getter for errorAttributes
   *
   */
  HashMap getErrorAttributes()
  {
    return m_errorAttributes;
  }

  /**
   * Setter for errorAttributes
   *
   */
  void setErrorAttributes(HashMap attr)
  {
    m_errorAttributes = attr;
  }

  /**
   * Getter for parameterHolderStack
   *
   */
  ArrayList getParameterHolderStack()
  {
    return m_parameterHolderStack;
  }

  /**
   * Setter for parameterHolderStack
   *
   */
  void setParameterHolderStack(ArrayList stack)
  {
    m_parameterHolderStack = stack;
  }
}
