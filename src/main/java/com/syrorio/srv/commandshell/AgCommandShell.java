package com.syrorio.srv.commandshell;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.resources.AgAdminResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Singleton shell that will interpret build-in commands entered by an operator.
 * Optionally this may be configured to read from a named pipe file.
 */
public final class AgCommandShell extends Thread {

    /**
     * Created lazily by getCommandShell, which also starts the thread.
     */
    private static AgCommandShell g_shell; // the singleton
    private static String g_extraKeywords = ""; // keywords added via system
                                                // property
    private static String g_keywords // keywords built-in
            = "dump exit get help jndi log memory prompt sessions set threads trace version";

    /**
     * If there are extra commands, they need to be set via the following
     * system property with a space separator.
     */
    private static final String g_extraKeywordsVariableName = "http-server.com.syrorio.srv.commandshell.commands";

    /**
     * A property "http-server.com.syrorio.srv.commandshell.pipein" may be used to
     * specify a named pipe (FIFO) for commands (only on UNIX platforms).
     */
    private static final String g_pipeinProp = "http-server.com.syrorio.srv.commandshell.pipein";

    /**
     * If set, additional messages will be displayed.
     */
    private static final String g_debugProp = "http-server.com.syrorio.srv.commandshell.debug";

    private static String m_prompt = "!"; // command prompt

    private static boolean g_done = false;

    /* direct reference to the log command */
    private static AgiCommand g_logCommand;

    /**
     * Lazy construction of the singleton.
     */
    public static AgCommandShell getCommandShell() {
        if (g_shell == null) {
            AgAdminResource.getAdminResource().getServer();
            g_shell = new AgCommandShell();
            g_shell.start();
        }
        return g_shell;
    }

    /**
     * Setup the command shell once only.
     */
    private AgCommandShell() {
        // Daemon, so a shell blocked on input never keeps the JVM alive by itself.
        setDaemon(true);
        setName("Command-Shell"); // avoid "Thread-1" in dump
    }

    /**
     * The command shell should be stopped.
     */
    static void exitShell() {
        g_done = true;
    }

    /**
     * On UNIX a configured pipe replaces console input completely; stdin is not read in that case.
     */
    public void run() {
        if (AGC.isOS_AnyUNIX) {
            String pipein = System.getProperty(g_pipeinProp);
            if (pipein != null) {
                runPipe(pipein);
                return;
            }
        }

        BufferedReader d = new BufferedReader(new InputStreamReader(System.in));
        String input = null;
        g_done = false;
        boolean b_first = true;

        g_logCommand = findCommand( "log" );

        // The inner loop checks g_done before every readLine, so "exit shell" stops reading before
        // the next line is taken.
        while (!g_done) {
            try {
                while (!g_done && (input = d.readLine()) != null) {
                    // Blank lines run nothing but still reprint the prompt.
                    if (input.length() > 0) {
                        execute(getCommand(input));
                    }
                    System.out.print(getPrompt());
                }
            } catch (IOException e) {
                dp("Command Shell disabled -- i/o exception " + e.getMessage());
                g_done = true;
            }

            // Ensure no continuous looping in case of no more input lines
            if (!g_done && input == null && b_first)
                g_done = true;
            b_first = false;
        }
    }

    /**
     * Reads commands from a FIFO and reopens it at each EOF, so each new writer can send more
     * commands.
     */
    private void runPipe(String pipein) {
        boolean debug = System.getProperty(g_debugProp) != null;
        if (debug)
            dp("Command Shell: pipein=<" + pipein + ">");

        File f = new File(pipein);
        if (!f.canRead()) // true if the file exists and is readable
        {
            dp("Command Shell: the named pipe file <" + pipein + "> does not exist or is not readable.");
            return;
        }

        if (f.isFile() || f.isDirectory()) {
            dp("Command Shell: The named pipe file <" + pipein + "> is a regular file or a directory (FIFO expected).");
            return;
        }

        // This is a crude test for FIFO.
        if (f.length() != 0) {
            dp("Command Shell: Zero file size expected for named pipe file <" + pipein + ">");
            return;
        }

        boolean readSomething = false;
        BufferedReader reader = null;
        try {
            while (!g_done) {
                if (reader == null) {
                    reader = new BufferedReader(new FileReader(f));
                    if (debug)
                        dp("Command Shell: reader=<" + reader + ">");
                }

                String cmd = reader.readLine();
                if (debug)
                    dp("Command Shell: cmd=<" + cmd + ">");

                if (cmd == null) {
                    if (debug)
                        dp("Command Shell: close the reader");
                    reader.close();
                    reader = null;

                    // EOF before any command was read ends the shell; after at least one command
                    // it reopens and waits for the next writer.
                    if (!readSomething) {
                        dp("CommandShell: unexpected EOF on pipe <" + pipein + ">");
                        return;
                    }
                } else {
                    // process the command
                    if (debug)
                        dp("Command Shell: processing command <" + cmd + ">");

                    // brief pause before processing the command
                    try {
                        // Each piped command waits one second before it runs; interruption only
                        // cuts the pause short.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }

                    execute(getCommand(cmd));
                    readSomething = true;
                    if (debug)
                        dp("Command Shell: processing completed");

                    System.out.print(getPrompt());
                }
            }
        }
        catch (FileNotFoundException ex) {
            dp("Command Shell:  exiting due to FileNotFoundException <" + ex.getMessage() + ">");
        } catch (IOException ex) {
            dp("Command Shell:  exiting due to IOException <" + ex.getMessage() + ">");
        } catch (Throwable ex) {
            dp("Command Shell:  exiting due to " + ex.getClass().getName() + " <" + ex.getMessage() + ">");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Execute the command as passed in.
     */
    public void execute(Object o) {
        try {
            if (o instanceof AgCommandContainer) {
                AgCommandContainer cmd = (AgCommandContainer) o;

                cmd.getCommand().execute(cmd.getArgs());
            } else if (o instanceof AgiCommand) {
                AgiCommand cmd = (AgiCommand) o;
                cmd.execute(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Find the command that matches the command string. If no matching command
     * is found, this method returns null.
     */
    private AgiCommand findCommand(String text) {

        String[] keywords = getKeyWords();
        AgiCommand cmd = null;

        for (int looper = 0; looper < keywords.length; looper++) {
            if (text.startsWith(keywords[looper])) {
                String className = getCommandClassName(keywords[looper]);

                try {
                    // A missing class or failed instantiation yields null after a message, and
                    // getCommand then falls back to help.
                    Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
                    cmd = (AgiCommand) c.newInstance();
                } catch (Exception e) {
                    dp("Could not find command '" + text + "', caught error = " + e.getMessage());
                }
                break;
            }
        }
        return cmd;
    }

    /**
     * Get the command that matches the command string. If no matching command
     * is found, this method returns the help command.
     */
    private AgCommandContainer getCommand(String text) {

        AgiCommand cmd = findCommand(text);
        if (cmd == null) {
            cmd = findCommand("help");
        }

        // The whole line is split on whitespace, keyword included, so args[0] is the command word.
        StringTokenizer scanner = new StringTokenizer(text);
        String[] args = new String[scanner.countTokens()];
        int looper = 0;
        while (scanner.hasMoreElements()) {
            args[looper] = scanner.nextToken();
            looper++;
        }

        return new AgCommandContainer(cmd, args);
    }

    /**
     * Get the class name for this command. The command mapping is very simple;
     * just append the word 'Command' to the end of the keyword.
     */
    static String getCommandClassName(String command) {
        return "com.syrorio.srv.commandshell." + command + "Command";
    }

    /**
     * Get the command prompt.
     */
    static String getPrompt() {
        // A null prompt from setPrompt prints as an empty string.
        if (m_prompt == null) {
            m_prompt = "";
        }
        return m_prompt;
    }

    /**
     * Set the prompt.
     */
    static void setPrompt(String prompt) {
        m_prompt = prompt;
    }

    /**
     * Update the list of extra keywords.
     */
    static void addKeyWords() {
        g_extraKeywords = System.getProperty(g_extraKeywordsVariableName);
    }

    /**
     * Get the list of keywords currently in the system.
     */
    static String[] getKeyWords() {
        // The system property is read again on every call, so extra keywords set at runtime take
        // effect without a restart.
        String keywords = g_keywords;

        addKeyWords();

        // Extra keywords are appended after the built-ins, so built-ins win any prefix match.
        if ((g_extraKeywords != null) && (g_extraKeywords.length() > 0)) {
            keywords = keywords + " " + g_extraKeywords;
        }
        StringTokenizer scanner = new StringTokenizer(keywords);
        String[] result = new String[scanner.countTokens()];
        int looper = 0;
        while (scanner.hasMoreElements()) {
            result[looper] = scanner.nextToken();
            looper++;
        }
        return result;
    }

    private void dp(String m) {
        System.out.println(m);
    }

    /**
     * Create and start the command shell and have it interactive with the
     * console.
     */
    public static void main(String[] args) {
        AgCommandShell shell = AgCommandShell.getCommandShell();
        try {
            // Blocks the main thread because the shell is a daemon thread and the JVM would exit
            // when main returns.
            synchronized (shell) {
                shell.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

} // end of class
