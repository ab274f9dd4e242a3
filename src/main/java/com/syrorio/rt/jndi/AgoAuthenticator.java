package com.syrorio.rt.jndi;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers a mail session's request for credentials with the user and password of the session's
 * properties (mail.user, mail.password), as a component's mail resource reference names them.
 */
public class AgoAuthenticator extends Authenticator
{
    private final Properties m_props;

    public AgoAuthenticator(Properties props)
    {
        m_props = props;
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
        String user = m_props.getProperty("mail.user", getDefaultUserName());
        return new PasswordAuthentication(user, m_props.getProperty("mail.password", ""));
    }
}
