package com.syrorio.rt.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A program's command line: switches ("-v", "-d name" or "-dname") and plain arguments. The flag
 * switches take no value, and several may share a word ("-vx"); the value switches take the next
 * word (or the rest of their own word). A switch named in neither list counts as a flag. A word
 * "--" ends the switches.
 */
public class AgoCmdLine
{
    private final Hashtable m_switches = new Hashtable();
    private final Vector m_args = new Vector();
    private int m_nextArg;

    protected AgoCmdLine(String[] args, String flags, String valueSwitches)
    {
        boolean switches = true;
        for (int i = 0; args != null && i < args.length; i++) {
            String a = args[i];
            if (switches && a.equals("--")) {
                switches = false;
            }
            else if (switches && a.length() > 1 && a.charAt(0) == '-') {
                Character c = Character.valueOf(a.charAt(1));
                if (valueSwitches != null && valueSwitches.indexOf(a.charAt(1)) >= 0) {
                    String value = a.substring(2);
                    if (value.length() == 0 && i + 1 < args.length)
                        value = args[++i];
                    m_switches.put(c, value);
                }
                else {
                    for (int k = 1; k < a.length(); k++)
                        m_switches.put(Character.valueOf(a.charAt(k)), "");
                }
            }
            else {
                m_args.addElement(a);
            }
        }
    }

    public static AgoCmdLine getCmdLine(String[] args, String flags, String valueSwitches)
    {
        return new AgoCmdLine(args, flags, valueSwitches);
    }

    public boolean hasSwitch(char c)
    {
        return m_switches.containsKey(Character.valueOf(c));
    }

    /**
     * The value of switch c, "" when it was given without one, null when it was not given.
     */
    public String getSwitchString(char c)
    {
        return (String)m_switches.get(Character.valueOf(c));
    }

    public int getArgCount()
    {
        return m_args.size();
    }

    public String getArgString(int i)
    {
        return (i < m_args.size()) ? (String)m_args.elementAt(i) : null;
    }

    /**
     * The plain arguments one after the other, from the first; null after the last.
     */
    public String getNextArgString()
    {
        return getArgString(m_nextArg++);
    }
}
