/*
 * Implements the help command, which the shell also runs for unrecognised input. With an argument,
 * it loads that command's class through the shell's naming rule and prints its extended help;
 * without one, it loads the class for every keyword and prints each short help line.
 */
package com.syrorio.srv.commandshell;

class helpCommand implements AgiCommand {
    public void execute(String[] args) {
        String cmdName = null;
        try {
            // if a command name is given, display its extended help
            if (args.length > 1) {
                cmdName = args[1];
                String className = AgCommandShell.getCommandClassName(cmdName);

                Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
                // A name without a matching class, such as help xyz, throws here and ends in the
                // catch below.
                AgiCommand cmd = (AgiCommand) c.newInstance();
                dp(cmd.getExtendedHelp(args));
            }
            // otherwise, display compact help for all commands
            else {
                dp("Valid commands are:");
                String[] keywords = AgCommandShell.getKeyWords();
                AgiCommand cmd = null;
                for (int looper = 0; looper < keywords.length; looper++) {
                    cmdName = keywords[looper];
                    String className = AgCommandShell.getCommandClassName(cmdName);

                    Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
                    cmd = (AgiCommand) c.newInstance();
                    dp(cmd.getHelp(args));
                }
                dp("For extended help, specify help commandName.");
            }
        } catch (Exception e) {
            dp("Could not find command '" + cmdName + "', caught error = " + e.getMessage());
        }
    }

    public String getName() {
        return "help           ";
    }

    public String getHelp(String[] args) {
        return getName() + " - show information about the different commands";
    }

    public String getExtendedHelp(String[] args) {
        String val = getHelp(args);
        return val;
    }

    /**
     * Some private methods that help with responses.
     */
    private void dp(String m) {
        System.out.println(m);
    }
}
