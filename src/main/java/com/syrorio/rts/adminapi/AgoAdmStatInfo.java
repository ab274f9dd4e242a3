package com.syrorio.rts.adminapi;

import java.io.Serializable;

/**
 * Describes one statistic of a statistics element: its name, description, kind, and the path of
 * the element that keeps it. It is sent to administration clients as a serialized object.
 */
public class AgoAdmStatInfo implements Serializable
{
    private String m_name;
    private String m_description;
    private int m_kind;
    private String m_ownerPath;

    public AgoAdmStatInfo(String name, String description, int kind, String ownerPath)
    {
        m_name = name;
        m_description = description;
        m_kind = kind;
        m_ownerPath = ownerPath;
    }

    public String getName()
    {
        return m_name;
    }

    /** The path of the statistics element that keeps this statistic. */
    public String getOwnerPath()
    {
        return m_ownerPath;
    }
}
