package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.busobj.AgoFilterConfig;

import javax.servlet.Filter;
import javax.servlet.ServletContext;

/** <p>Class to hold <filter> element info from web.xml
 */
public class AgWarFilterHolder {

    private Filter         m_filter        = null;
    private ServletContext m_servletContext= null;
    private AgoFilterConfig  m_filterConfig  = null;
    private String           m_name          = null;
    private String           m_className     = null;
    private String[]         m_initParams    = null;


    /** <p>Construct a Filter Holder to keep info from an encountered <filter>
     *  element. If no name is given, the class name is used as the name.
     */
    public AgWarFilterHolder(AgMetaData meta, ServletContext context) {
        // The name is what AgWarFilterManager matches mappings against.
        m_name          = meta.getStringValue("Name");
        m_className     = meta.getStringValue("WarFilterClass");

        // Without this default, a filter declared with no name could not be found by name.
        if (m_name == null)
            m_name = m_className;

        // The init params are passed to AgoFilterConfig unchanged.
        m_initParams    = (String [])meta.getProperty("WarFilterInitParams");
        m_servletContext = context;
    }


    public Filter
    getFilter() {
        return m_filter;
    }


    /** <p>Sets the filter instance
     */
    public void
    setFilter(Filter filter) {

        // Only the first filter set is kept.
        if (m_filter != null)
            return;

        m_filter   = filter;
    }



    /** <p>Return the AgoFilterConfig object for this
     *  filter. Constructs a new one if necessary.
     */
    public AgoFilterConfig
    getFilterConfig() {

        if (m_filterConfig != null)
            return m_filterConfig;

        // The config is created at most once under the holder's lock; every later call returns the
        // same instance.
        synchronized(this) {
            if (m_filterConfig != null)
                return m_filterConfig;

            m_filterConfig = new AgoFilterConfig(m_name, m_initParams, m_servletContext);
        }

        return m_filterConfig;
    }

    /** <p>Return the filter name.
     */
    public String getName() {
        return m_name;
    }

    /** <p>Return the classname.
     */
    public String getClassName() {
        return m_className;
    }

    /** <p>Return the init params.
     */
    public String [] getInitParams() {
        return m_initParams;
    }

    public String
    toString() {
        return  "AgWarFilterHolder:\n" +
                "  Name: " + m_name + "\n" +
                "  Class Name: " + m_className + "\n" +
                "  Holding filter: " +
                        ((m_filter != null)?m_filter.toString():"no filter cached\n");
    }
}
