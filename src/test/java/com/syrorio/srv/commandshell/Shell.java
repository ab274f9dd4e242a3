package com.syrorio.srv.commandshell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs one line of the server's command shell, as the operator types it, and returns what it printed. */
public class Shell
{
    public static String run(String line) throws Exception
    {
        String[] args = line.trim().split(" +");
        AgiCommand cmd = (AgiCommand) Class.forName(AgCommandShell.getCommandClassName(args[0]))
            .getDeclaredConstructor().newInstance();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            cmd.execute(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    public static String[] keywords()
    {
        return AgCommandShell.getKeyWords();
    }
}
