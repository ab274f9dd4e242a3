package com.syrorio.srv.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syrorio.srv.mail.test.MailTest;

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

    /** Each byte is converted once, by the table of its set; Q and B words are told apart in any case. */
    @Test
    void iso88592MailDecodes() throws Exception
    {
        String text = "Příliš žluťoučký kůň";
        Reader r = AgoCharSetIdentifier.getCharConversionReader(new ByteArrayInputStream(text.getBytes("ISO-8859-2")), "iso-8859-2");
        char[] buf = new char[64];
        assertEquals(text, new String(buf, 0, r.read(buf, 0, buf.length)));

        String raw = "Subject: =?iso-8859-2?q?Zpr=E1va?=\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: text/plain; charset=iso-8859-2\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "P=F8=EDli=B9 =BElu=BBou=E8k=FD k=F9=F2\r\n";
        AgoMailMessage m = new AgoMailMessage(new AgoMailParser().parseMessage(new AgoBufferingReader(
            new AgCharInputStreamReader(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII))))));
        assertEquals("Zpráva", m.fieldSubject());
        assertEquals(text, m.messageText().trim());
    }

    /** A part of a top-level type outside the seven the parser knows stays a file attachment. */
    @Test
    void partOfAnotherTopLevelTypeIsKeptAsAttachment() throws Exception
    {
        String raw = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
            + "--XX\r\nContent-Type: text/plain\r\n\r\nsee the font\r\n"
            + "--XX\r\nContent-Type: font/woff2\r\nContent-Disposition: attachment; filename=\"a.woff2\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nAAEC\r\n--XX--\r\n";
        AgoMailMessage m = new AgoMailMessage(new AgoMailParser().parseMessage(new AgoBufferingReader(
            new AgCharInputStreamReader(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII))))));
        assertEquals("see the font", m.messageText().trim());
        Enumeration attachments = m.fileAttachments();
        AgoFileAttachmentInputStream font = (AgoFileAttachmentInputStream) attachments.nextElement();
        assertEquals("a.woff2", font.filename());
        assertArrayEquals(new byte[] {0, 1, 2}, font.readAllBytes());
        assertFalse(attachments.hasMoreElements());
    }

    /** A file attachment is read whole, from the start of its file, each time its part is written. */
    @Test
    void fileAttachmentIsWrittenWholeEachTime(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("notes.bin");
        Files.write(file, "abc".getBytes(StandardCharsets.US_ASCII));
        AgoMIMEPartApplication part = new AgoMIMEPartApplication("octet-stream", null,
            new AgoEncodingIdentifier("base64"), new AgoByteStoreFile(file.toString()));
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            part.write(out);
            assertTrue(out.toString("US-ASCII").endsWith("\r\n\r\nYWJj\r\n"), out.toString("US-ASCII"));
        }
    }

    /** MailTest's charstore battery: a char store read one char at a time gives back every char whole. */
    @Test
    void charStoreBatteryPasses() throws Exception
    {
        assertTrue(MailTest.testCharStore("small", 2));
    }

    /** Past 4M chars the store keeps two bytes a char in a file; stepping past a peeked char moves one char. */
    @Test
    void charStoreInItsFileStepsPastAPeekedChar() throws Exception
    {
        AgoCharStoreDyna store = new AgoCharStoreDyna();
        store.append("ab" + "c".repeat(4 * 1024 * 1024));
        assertEquals('a', store.peek());
        store.incrementOffset();
        assertEquals('b', store.read());
        assertEquals('c', store.peek());
        store.reset();
    }
}
