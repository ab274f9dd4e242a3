package com.syrorio.srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class UtilTest
{
    static String runMain(String... args)
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Util.main(args);
        }
        finally {
            System.setOut(saved);
        }
        return out.toString().trim();
    }

    @Test
    void mainPrintsTheEncodedWordOfTextAndCharset()
    {
        // Through the ISO 8859-1 converter of AgoCharSetIdentifier, then base64.
        assertEquals("=?iso-8859-1?B?R3L832UgYXVzIEv2bG4=?=", runMain("Grüße aus Köln", "iso-8859-1"));
        // A charset without a converter of its own goes through the JDK's.
        assertEquals("=?koi8-r?B?8NLJ18XU?=", runMain("Привет", "koi8-r"));
        // A table converter (ISO 8859-2).
        assertEquals("=?iso-8859-2?B?xrPx?=", runMain("Ćłń", "iso-8859-2"));
        // ISO-2022-JP ends the word back in ASCII (ESC ( B).
        assertEquals("=?iso-2022-jp?B?R2VvcmdlGyRCJCskSjRBO3obKEI=?=", runMain("Georgeかな漢字", "iso-2022-jp"));
        // Plain ASCII needs no encoding.
        assertEquals("plain text", runMain("plain text", "utf-8"));
    }

    @Test
    void withoutCharsetTheMailEncodingSettingDefaultsToUtf8()
    {
        assertEquals("=?utf-8?B?R3LDvMOfZQ==?=", runMain("Grüße"));
    }
}
