/*
 * Gives a filter its name, servlet context and init parameters, building the parameters from a
 * flat array of alternating names and values.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoEmptyEnumeration;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class AgoFilterConfig implements FilterConfig
{
   String m_filterName = null;
   /**
    * Stays null when no parameters were given.
    */
   HashMap m_initParameters = null;
   ServletContext m_servletContext = null;

   public AgoFilterConfig( String filterName, String[] initParams, ServletContext context )
   {
      m_filterName = filterName;
      m_servletContext = context;
      if( initParams == null )
         return;

      // initParams holds alternating name/value pairs.
      m_initParameters = new HashMap();
      int count = initParams.length;
      // Pairs are read two at a time, e.g. {"a","1","b","2"} maps a to 1 and b to 2; a repeated
      // name keeps its last value.
      for( int i = 0; i < count; i = i+2 )
         m_initParameters.put( initParams[i], initParams[i+1] );
   }

   public String getFilterName()
   {
      return m_filterName;
   }

   public String getInitParameter( String name )
   {
      // With no parameter array, every lookup returns null and the name enumeration is empty.
      if( m_initParameters == null )
         return null;
      return (String) m_initParameters.get( name );
   }

   public Enumeration getInitParameterNames()
   {
      if( m_initParameters == null )
         return new AgoEmptyEnumeration();
      InitParameterEnumeration ipe = new InitParameterEnumeration( m_initParameters.keySet() );
      return ipe;
   }

   public ServletContext getServletContext()
   {
      return m_servletContext;
   }
}
