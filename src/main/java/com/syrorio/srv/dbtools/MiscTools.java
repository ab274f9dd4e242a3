/*
 * Runs one of two server commands named on the command line, "shutdown" or "isrunning", against a
 * server base URL given as the second argument, and exits with a status code. The constructor
 * installs a URL stream handler factory with this object as its login callback, so HTTP
 * connections opened later call prompt for credentials taken from the -U and -W switches. go
 * parses the arguments, dispatches the command and turns any exception into a nonzero status,
 * which main prints and passes to System.exit.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;

public class MiscTools implements AgiUserLogin
{
    public static final void main(String[] args)
    {
        MiscTools t = new MiscTools();
        int result = t.go(args);
        System.out.println("Result = " + result);
        System.exit(result);
    }

    public MiscTools()
    {
        AgoURLStreamHandlerFactory factory = new AgoURLStreamHandlerFactory();
        factory.setUserLogin(this);
        // The factory is installed before go builds any URL, so every connection the commands open
        // goes through handlers that can call prompt.
        AGC.setURLStreamHandlerFactory(factory);
    }

    // returns exit status
    private int go(String[] args)
    {
        try
        {
            // The switch string lists the two switches that take values, -U for the username and
            // -W for the password; the command and the server are the first two plain arguments.
            AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "", "UW");
            if (cmdline.getArgCount() < 2)
            {
                throw new Exception("Not enough arguments.");
            }
         
            String cmd = cmdline.getArgString(0);
            m_username = cmdline.getSwitchString('U');
            String password = cmdline.getSwitchString('W');
            // Without -W the password stays the empty string, so a login sends the username with
            // an empty password.
            if (password != null)
                m_password = password;
         
            if (cmd.equalsIgnoreCase("shutdown"))
            {
                shutdownServer(cmdline.getArgString(1));
                return(0);
            }
            else if (cmd.equalsIgnoreCase("isrunning"))
            {
                // checkServerUp returns 0 when it succeeds; an unreachable server shows up as an
                // exception, and the catch block turns it into the exit status.
                return checkServerUp(cmdline.getArgString(1));
            }
            else
            {
                System.out.println("Unknown command: " + cmd);
                return(2);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A status of 0 taken from the exception is changed to 1, so a failure never exits
            // with the success code.
            int status = AgoSystemException.getStatus(ex);
            if (status == 0)
                status = 1;
            return status;
        }
    }

    void shutdownServer(String serverName) throws Exception
    {
        // The administration path is read from the ini setting, falling back to the given default
        // when it is absent.
        String ambryAdministration =
          AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin", "SilverStream/Administration");
        URL url = new URL(serverName + "/" + ambryAdministration + "?action=shutdown");
        // The PUT needs a body, so a one-character stream is sent, and the length passed to put is
        // 1 to match it.
        InputStream dummy = new StringBufferInputStream(" ");
        AgoUpload.put(url, dummy, "text/plain", 1);
    }

    int checkServerUp(String serverName) throws Exception
    {
        URL serverURL = new URL(serverName + "/SilverStream/");
        InputStream in = null;
        try
        {
            in = serverURL.openStream();
            // Reading a single byte is enough to prove that the server answered the request.
            in.read();
        }
        finally
        {
            if (in != null)
                in.close();
        }
        return 0;
    }

    private String m_username;
    private String m_password = "";

    /**
     * With a username set, the first request gets the stored credentials; a forced dialog means
     * they were rejected, so the process exits with 404, and with no username it exits with 401.
     */
    public AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog)
    {
        if (m_username != null)
        {
            if (!forceDialog)
                return new AgoUserLoginInfo(m_username, m_password);
            System.out.println("Result 404: Server requires login, and username/password were not accepted.");
            System.exit(404);
            return null;
        }
        else
        {
            System.out.println("Result 401: Server requires login, and username/password were not provided.");
            System.exit(401);
            return null;
        }
    }
}
