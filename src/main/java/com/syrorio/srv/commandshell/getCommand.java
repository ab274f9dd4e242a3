/*
 * Implements the get command, which prints system properties: with no argument it lists every
 * property as key=value, and otherwise it prints only the property named by the second token.
 */
package com.syrorio.srv.commandshell;

import java.util.Enumeration;

class getCommand implements AgiCommand {
    public void execute(String[] args) {
        // A length of 1 means only the word get was typed; any tokens after the second are
        // ignored.
        if (args.length == 1) {
            dp("system properties = ");
            Enumeration e = System.getProperties().propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                dp(key + "=" + System.getProperties().getProperty(key));
            }
        } else if (args.length > 1) {
            // An unset property prints as name=null, because getProperty returns null and string
            // concatenation renders it as null.
            dp(args[1] + "=" + System.getProperties().getProperty(args[1]));
        }
    }

    public String getName() {
        return "get            ";
    }

    public String getHelp(String[] args) {
        return getName() + " - get system property";
    }

    public String getExtendedHelp(String[] args) {
        String val = getHelp(args);
        val += "\nThis can be used to get the value of a specific system property or all system properties."
                + "\nThe command syntax is as follows:"
                + "\nget [propertyName]"
                + "\nThe named property will be retrieved."
                + "\nIf the property name is not specified, all properties will be retrieved.";

        return val;
    }

    /**
     * Some private methods that help with responses.
     */
    private void dp(String m) {
        System.out.println(m);
    }
}
