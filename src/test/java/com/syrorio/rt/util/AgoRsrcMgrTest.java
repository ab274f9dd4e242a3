package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syrorio.srv.mail.AgoInternetClientException;
import com.syrorio.srv.mail.MailResources;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class AgoRsrcMgrTest
{
    @Test
    void argumentsTakeThePlacesOfPercentNumbers()
    {
        AgoRsrcMgr m = MailResources.getIC();
        assertEquals("The SMTP server mx:25 refused the connection: 554 busy", m.buildMessage(7, "mx:25", "554 busy"));
        // A missing argument leaves its place empty.
        assertEquals("The SMTP server mx:25 refused the connection: ", m.buildMessage(7, "mx:25", null));
        assertEquals("a 2 1 % b", AgoRsrcMgr.substitute("a %2 %1 %% b", new String[] { "1", "2" }));
    }

    @Test
    void unknownNumberNamesBundleAndNumber()
    {
        assertEquals("MailResources#999", MailResources.getIC().getString(999));
    }

    @Test
    void exceptionBuildsItsMessageFromTheBundleAndKeepsItsParent()
    {
        IOException cause = new IOException("reset");
        AgoInternetClientException ex = new AgoInternetClientException(cause, 3, "mail.example", "25");
        assertEquals("Could not connect to mail.example 25.", ex.getMessage());
        assertSame(cause, AgoException.getParentException(ex));
        assertEquals("Could not connect to mail.example 25.\nreset", AgoException.getExceptionMessage(ex));
    }
}
