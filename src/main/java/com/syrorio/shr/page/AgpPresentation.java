package com.syrorio.shr.page;

import java.io.Serializable;

/**
 * A presentation (an applet of the database) placed on a page. Its settings come with the page's
 * beans; a null setting takes the presentation's own (for the size, its bounds; for the
 * database, the page's).
 */
public class AgpPresentation implements Serializable
{
    private AgpPage m_page;
    private String m_database;
    private String m_src;
    private String m_query;
    private String m_orderBy;
    private String m_params;
    private String m_arg;
    private String m_width;
    private String m_height;
    private String m_align;
    private boolean m_usePlugIn;
    private boolean m_includeHTMLEdit;

    /** The page the presentation is placed on. */
    public AgpPage getPage() { return m_page; }

    public String getDatabase() { return m_database; }

    /** The presentation's path in its database. */
    public String getSRC() { return m_src; }

    public String getQuery() { return m_query; }

    public String getOrderBy() { return m_orderBy; }

    public String getParams() { return m_params; }

    /** Extra PARAM tags for the applet. */
    public String getArg() { return m_arg; }

    public String getWidth() { return m_width; }

    public String getHeight() { return m_height; }

    public String getAlign() { return m_align; }

    /** True when the applet runs in the Java Plug-in rather than the browser's own VM. */
    public boolean getUsePlugIn() { return m_usePlugIn; }

    /** True when the applet needs the HTML edit control's archive too. */
    public boolean getIncludeHTMLEdit() { return m_includeHTMLEdit; }
}
