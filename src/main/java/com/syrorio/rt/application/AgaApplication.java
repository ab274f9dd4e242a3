/*
 * Holds one application per program, made by app(), which also installs the HTTP handler factory
 * with itself as the login source. launch creates a subprogram by class name, lists it, then
 * builds its frame and starts it on the event dispatch thread; quit removes it and ends the
 * program once the list is empty. prompt serves logins: the cached one, else one asked in a dialog
 * over the first showing frame, or on the console.
 */
package com.syrorio.rt.application;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The application that runs subprograms (AgsSubprogram): main starts the first, launch others;
 * it ends when the last one quits. Its URLs go through the program's HTTP handler, which asks
 * this application for a login when a server wants one: the login last given, else the user (in
 * a dialog over a subprogram's window, or on the console when none is shown).
 */
public class AgaApplication implements AgiUserLogin
{
    /**
     * Created on the first call to app() and kept for the program's life.
     */
    private static AgaApplication g_app;

    /**
     * Running subprograms in launch order; prompt searches their frames for a dialog owner.
     */
    private final Vector m_subprograms = new Vector();
    /**
     * The last login given, returned again until a server refuses it; null after the user gave up.
     */
    private AgoUserLoginInfo m_login;
    /**
     * Made once and reused, so input it already buffered is not lost between prompts.
     */
    private BufferedReader m_stdin;

    public static synchronized AgaApplication app()
    {
        if (g_app == null)
        {
            g_app = new AgaApplication();
            AgoURLStreamHandlerFactory factory = new AgoURLStreamHandlerFactory();
            factory.setUserLogin(g_app);
            try
            {
                AGC.setURLStreamHandlerFactory(factory);
            }
            catch (Error ex)
            {
                // a server running in this program has set its own
            }
        }
        return g_app;
    }

    /** Runs the subprogram of class className with the command line args. */
    public static void main(String className, String[] args)
    {
        try
        {
            app().launch(className, args, null);
        }
        catch (Exception ex)
        {
            // Any failure to start prints its trace and ends the program with status 1.
            AGC.printStackTrace(ex);
            System.exit(1);
        }
    }

    /** Starts the subprogram of class className with the arguments (separated by blanks). */
    public AgsSubprogram launch(String className, String args, AgiMessageDisplay display) throws Exception
    {
        // Blank or empty args give no arguments; otherwise the string is split on runs of
        // whitespace, e.g. " -a  b " gives ["-a", "b"].
        return launch(className, args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+"), display);
    }

    private AgsSubprogram launch(String className, String[] args, AgiMessageDisplay display) throws Exception
    {
        // The class must be an AgsSubprogram with a no-argument constructor.
        final AgsSubprogram sub = (AgsSubprogram) Class.forName(className).getDeclaredConstructor().newInstance();
        sub.setMessageDisplay(display);
        sub.processArguments(args);
        // Listed before it starts, so a quit during start finds it.
        m_subprograms.addElement(sub);
        Runnable start = () -> {
            // Without a display no frame is made and m_frame stays null, which quit and prompt
            // allow for.
            if (!GraphicsEnvironment.isHeadless())
            {
                JFrame frame = new JFrame(sub.getTitle());
                MenuBar menus = sub.getMenuBar(new Menu("Window"));
                if (menus != null)
                    frame.setMenuBar(menus);
                // Closing the window goes through the subprogram's quit instead of hiding the
                // frame.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e)
                    {
                        sub.quit();
                    }
                });
                sub.m_frame = frame;
            }
            try
            {
                sub.startSubprogram();
            }
            catch (Exception ex)
            {
                // Wrapped because a Runnable cannot throw checked exceptions; the catch below
                // unwraps it again.
                throw new IllegalStateException(ex);
            }
            sub.showSubprogramFrame(sub.m_frame);
        };
        try
        {
            // invokeAndWait cannot be called from the dispatch thread itself, so start runs
            // directly there, with runtime failures wrapped as invokeAndWait would wrap them.
            if (EventQueue.isDispatchThread())
            {
                try
                {
                    start.run();
                }
                catch (RuntimeException ex)
                {
                    throw new InvocationTargetException(ex);
                }
            }
            else
                EventQueue.invokeAndWait(start);
        }
        catch (InvocationTargetException ex)
        {
            // not quit, which would end the program before the caller tells why it failed
            m_subprograms.removeElement(sub);
            if (sub.m_frame != null)
                sub.m_frame.dispose();
            // Removes one IllegalStateException layer to reach the exception startSubprogram
            // threw; a cause that is not an Exception is wrapped in one.
            Throwable cause = (ex.getCause() instanceof IllegalStateException) ? ex.getCause().getCause() : ex.getCause();
            throw (cause instanceof Exception) ? (Exception) cause : new Exception(cause);
        }
        return sub;
    }

    /** Ends a subprogram it runs and closes its frame; the application ends with the last one. */
    void quit(AgsSubprogram sub)
    {
        // A subprogram that is not listed, e.g. one quit twice, is ignored.
        if (!m_subprograms.removeElement(sub))
            return;
        if (sub.m_frame != null)
            sub.m_frame.dispose();
        // Status 0 once no subprogram is left.
        if (m_subprograms.isEmpty())
            System.exit(0);
    }

    public synchronized AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog)
    {
        // forceDialog means the server refused the given login, so the user is asked again even
        // with one cached.
        if (m_login != null && !forceDialog)
            return m_login;
        String message = (forceDialog ? "The server refused the login of " + username + ". " : "") + "Log in to " + addr;
        Frame owner = null;
        // The owner is the first subprogram frame currently showing; with none the console is
        // used.
        for (int i = 0; i < m_subprograms.size() && owner == null; i++)
        {
            Frame f = ((AgsSubprogram) m_subprograms.elementAt(i)).m_frame;
            if (f != null && f.isShowing())
                owner = f;
        }
        // Cached even when null, so after a cancel the next request asks again.
        m_login = (owner != null) ? askInDialog(owner, message) : askOnConsole(message);
        return m_login;
    }

    private AgoUserLoginInfo askInDialog(Frame owner, String message)
    {
        JTextField user = new JTextField();
        JPasswordField password = new JPasswordField();
        Object[] fields = { message, "User:", user, "Password:", password };
        // Cancel or an empty user name gives null.
        if (JOptionPane.showConfirmDialog(owner, fields, "Login", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
            || user.getText().length() == 0)
            return null;
        return new AgoUserLoginInfo(user.getText(), new String(password.getPassword()));
    }

    /** Asks on the console; an empty user gives up. */
    private AgoUserLoginInfo askOnConsole(String message)
    {
        System.out.println(message);
        Console console = System.console();
        String user, password;
        if (console != null)
        {
            user = console.readLine("User: ");
            // The password is asked only when a user name was given; readLine gives null at end of
            // input.
            char[] pw = (user == null || user.length() == 0) ? null : console.readPassword("Password: ");
            password = (pw == null) ? null : new String(pw);
        }
        else
        {
            try
            {
                if (m_stdin == null)
                    m_stdin = new BufferedReader(new InputStreamReader(System.in));
                System.out.print("User: ");
                System.out.flush();
                user = m_stdin.readLine();
                System.out.print("Password: ");
                System.out.flush();
                // An empty user or end of input skips reading a password, which makes the login
                // null below.
                password = (user == null || user.length() == 0) ? null : m_stdin.readLine();
            }
            catch (IOException ex)
            {
                // A read failure counts as giving up.
                return null;
            }
        }
        if (user == null || user.length() == 0 || password == null)
            return null;
        return new AgoUserLoginInfo(user, password);
    }
}
