/*
 * Command-line test driver for the mail library: each argument names a battery, and main
 * dispatches to methods that round-trip data through content transfer encoders, check growable
 * byte and char stores, parse mailbox addresses and message files, build and send a MIME message
 * over SMTP, drain a POP3 mailbox and encode header phrases. Several batteries read fixture files
 * from the working directory, such as file.<encoding>, message.N and duke.gif. The encode tests
 * share the scratch file TEMP_FILE. Batteries that check results print a progress line through
 * print and finish it with a Passed! or FAILED! verdict through println or passFail.
 */
package com.syrorio.srv.mail.test;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.mail.AgCharInputStreamReader;
import com.syrorio.srv.mail.AgRFC822HeaderFieldDestination;
import com.syrorio.srv.mail.AgoBufferingReader;
import com.syrorio.srv.mail.AgoByteStore;
import com.syrorio.srv.mail.AgoByteStoreDyna;
import com.syrorio.srv.mail.AgoByteStoreFile;
import com.syrorio.srv.mail.AgoCharSetIdentifier;
import com.syrorio.srv.mail.AgoCharStoreDyna;
import com.syrorio.srv.mail.AgoEncodingIdentifier;
import com.syrorio.srv.mail.AgoFileAttachmentInputStream;
import com.syrorio.srv.mail.AgoInternetClientException;
import com.syrorio.srv.mail.AgoMIMEPart;
import com.syrorio.srv.mail.AgoMIMEPartApplication;
import com.syrorio.srv.mail.AgoMIMEPartImage;
import com.syrorio.srv.mail.AgoMIMEPartMultipart;
import com.syrorio.srv.mail.AgoMIMEPartText;
import com.syrorio.srv.mail.AgoMailMessage;
import com.syrorio.srv.mail.AgoMailParser;
import com.syrorio.srv.mail.AgoMailSend;
import com.syrorio.srv.mail.AgoMailSendException;
import com.syrorio.srv.mail.AgoPOP3Client;
import com.syrorio.srv.mail.AgoPOP3ClientException;
import com.syrorio.srv.mail.AgoRFC821Recipient;
import com.syrorio.srv.mail.AgoRFC821RecipientList;
import com.syrorio.srv.mail.AgoSMTPSender;
import com.syrorio.srv.mail.AgoStreamer;
import com.syrorio.srv.mail.Tok;
import com.syrorio.srv.mail.TokMAILBOX;
import com.syrorio.srv.mail.TokManHeader;
import com.syrorio.srv.mail.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;

public class MailTest {
/**
 * Scratch file in the working directory; each encode/decode run writes its encoded output here and
 * deletes it afterwards, so runs must not overlap.
 */
private static final String TEMP_FILE = "tmp.tmp";
	
	/**
	 * Each of these names plays three roles: the command-line test name, the suffix of the fixture
	 * "file.<name>" read by testEncodeDecode, and the mechanism string given to
	 * AgoEncodingIdentifier, so changing one changes all three.
	 */
	private static final String TEST_7BIT = "7bit";
	private static final String TEST_8BIT = "8bit";
	private static final String TEST_BINARY = "binary";
	private static final String TEST_BASE64 = "base64";
	private static final String TEST_QUOTED_PRINTABLE = "quoted-printable";
	
	/**
	 * Verdict lines printed by passFail and by the address and phrase checks.
	 */
	private static final String PASSED = "Passed!";
	private static final String FAILED = "FAILED!";

public static void main(String args[])
    throws IOException, AgoInternetClientException
        , AgoPOP3ClientException
{
    // AGC is initialised from the command-line arguments before any output or test runs.
    AGC.initFromApplication(null
                        , null
                        , args);

    println();
    println("MailTest V1.0 running on " 
            + Util.getTimeDateString());
    println();

    // With no arguments only the usage text is printed and no battery runs.
    if (0 == args.length) {
        usage();
        return;
    }

    String tests[] = args;
    String teststring;
    // Arguments are handled in the order given and each is lowercased first, so "Base64" and
    // "BASE64" both select the base64 battery; a name given twice runs twice, and a name matching
    // no branch is passed over without any message.
    for (int test = 0; test < tests.length; ++test) {
        teststring = tests[test].toLowerCase();

        if (teststring.equals("all")) {
            testAll();
        } else if (teststring.equals("bytestore")) {
            testByteStore();
        } else if (teststring.equals("charstore")) {
            testCharStore();
        } else if (teststring.equals("encodedecode")) {
            testEncodeDecode();
        } else if (teststring.equals(TEST_7BIT)) {
            testEncodeDecode(TEST_7BIT);
        } else if (teststring.equals(TEST_8BIT)) {
            testEncodeDecode(TEST_8BIT);
        } else if (teststring.equals(TEST_BINARY)) {
            testEncodeDecode(TEST_BINARY);
        } else if (teststring.equals(TEST_BASE64)) {
            testEncodeDecode(TEST_BASE64);
        } else if (teststring.equals(TEST_QUOTED_PRINTABLE)) {
            testEncodeDecode(TEST_QUOTED_PRINTABLE);
        } else if (teststring.equals("addressparser")) {
            testAddressParser();
        } else if (teststring.equals("mailparser")) {
            testMailParser();
        } else if (teststring.equals("mime")) {
            testMIME();
        } else if (teststring.equals("pop3")) {
            testPOP3();
        } else if (teststring.equals("mailsend")) {
            testMailSend();
        } else if (teststring.equals("phraseencoder")) {
            testPhraseEncoder();
        }
    }
}

static public void usage()
{
    // getName yields the fully qualified class name, so the printed command matches what the JVM
    // needs to launch this class.
    println("usage: java " + MailTest.class.getName() + " <test> [<test>..<test>]");
    println();
    println("Available tests:");
    println();
    println("   charstore        - AgoCharStore battery");
    println("   bytestore        - AgoByteStore battery");
    println("   encodedecode     - all encoder/decoder tests");
    println("   7bit             - 7bit encoder/decoder battery");
    println("   8bit             - 8bit encoder/decoder battery");
    println("   binary           - Binary encoder/decoder battery");
    println("   base64           - Base64 encoder/decoder battery");
    println("   quoted-printable - Quoted-printable encoder/decoder battery");
    println("   addressparser    - Address Parser battery");
    println("   mailparser       - MailParser battery");
    println("   mime             - AgoMIME battery");
    println("   pop3             - POP3 battery");
    println("   mailsend         - MailSend battery");
    println("   phraseencoder    - PhraseEncoder battery");
    println();
    println("   all              - All the tests!");
}

////////////////////////////////////////////////////////////////////////////////
// testAll()
//      Top level testing method, runs all tests
///////////////
static
public void
testAll()
    throws IOException
{
    // Runs the encode/decode, mail parser and MIME batteries in that order; the MIME step needs an
    // SMTP server on localhost and otherwise prints a failure line after the earlier batteries
    // have finished.
    testEncodeDecode();
    testMailParser();
    testMIME();
}

////////////////////////////////////////////////////////////////////////////////
// testEncodeDecode()
//  Runs all content transfer encodings tests
/////////////////////
static
public void
testEncodeDecode()
    throws IOException
{
    // Each mechanism needs its own fixture in the working directory, e.g. file.7bit or
    // file.quoted-printable; a missing one raises FileNotFoundException, which ends this method
    // before the remaining mechanisms run.
    testEncodeDecode(TEST_7BIT);
    testEncodeDecode(TEST_8BIT);
    testEncodeDecode(TEST_BINARY);
    testEncodeDecode(TEST_BASE64);
    testEncodeDecode(TEST_QUOTED_PRINTABLE);
}

////////////////////////////////////////////////////////////////////////////////
// testEncodeDecode()
//      -Tests encode/decode pipeline
/////////////////////////////////////
private static final void
testEncodeDecode(String mechanism)
    throws IOException
{
    print("\tTesting " + mechanism + " ");
    // Example: for mechanism "base64" the original data is read from file.base64.
    String inputfile  = "file." + mechanism;
    AgoEncodingIdentifier encodingidentifier 
        = new AgoEncodingIdentifier(mechanism);
    InputStream in;
    OutputStream out;
    
    print("[Encoding] ");
    in = new FileInputStream(inputfile);
    out = encodingidentifier.getEncodedOutputStream(new FileOutputStream(TEMP_FILE));
    AgoStreamer.streamFromTo(in, out);
    in.close();
    // Both streams are closed before TEMP_FILE is reopened, so everything written through the
    // encoding wrapper is on disk before decoding starts.
    out.close();
    in = null;
    out = null;

    print("[Decoding]");
    in = new FileInputStream(inputfile);
    InputStream compare = encodingidentifier.getDecodedInputStream(new FileInputStream(TEMP_FILE));
    passFail(compare(in, compare));
    in.close();
    compare.close();
    // Removes the scratch file so the next mechanism does not start with a leftover one.
    new File(TEMP_FILE).delete();
}

////////////////////////////////////////////////////////////////////////////////
// testAddressParser
//      -Tests of the RFC 821 and RFC 822 address parser
//////////////////////
static
public void
testAddressParser()
    throws IOException
{
    println("\tTesting Address Parser");
    println();
    // One TokManHeader is reused for every case; parseAddressMailbox points it at a fresh reader
    // each time.
    TokManHeader tokman = new TokManHeader();

    // Test simple address forms
    parseAddressMailbox(tokman, "1@1"
        , null
        , "1@1");
    parseAddressMailbox(tokman, "bush@whitehouse.gov"
        , null
        , "bush@whitehouse.gov");
    // Spaces around "@" and "." in the input are expected to vanish from the returned address, as
    // this case and the one after it show.
    parseAddressMailbox(tokman, "bush @ whitehouse . gov"
        , null
        , "bush@whitehouse.gov");
    parseAddressMailbox(tokman, "George.Bush@whitehouse.gov"
        , null
        , "George.Bush@whitehouse.gov");
    parseAddressMailbox(tokman, "George . Bush @ whitehouse.gov"
        , null
        , "George.Bush@whitehouse.gov");
    parseAddressMailbox(tokman, "George_Bush@whitehouse.gov"
        , null
        , "George_Bush@whitehouse.gov");

    // test phrase forms
    parseAddressMailbox(tokman, "\"George Bush\"@whitehouse.gov"
        , null
        , "\"George Bush\"@whitehouse.gov");
    parseAddressMailbox(tokman, "\"George (Herbert Walker) Bush\"@whitehouse.gov"
        , null
        , "\"George (Herbert Walker) Bush\"@whitehouse.gov");

    // test comment forms
    parseAddressMailbox(tokman, "bush@whitehouse.gov (George Bush)"
        , "George Bush"
        , "bush@whitehouse.gov");
    // Text in parentheses after the address is expected back as the phrase, with nested
    // parentheses kept, while the address itself omits the comment.
    parseAddressMailbox(tokman, "bush@whitehouse.gov (George (Herbert Walker) Bush)"
        , "George (Herbert Walker) Bush"
        , "bush@whitehouse.gov");
    // Comments scattered around the local part, "@" and domain are expected to be dropped from the
    // address and joined, space-separated, into the phrase.
    parseAddressMailbox(tokman, "(George)bush(Bush)@whitehouse.gov)"
        , "George Bush"
        , "bush@whitehouse.gov");
    parseAddressMailbox(tokman, "(George)bush(Herbert)@(Walker)whitehouse.(Bush)gov)"
        , "George Herbert Walker Bush"
        , "bush@whitehouse.gov");

    // simple route forms
    parseAddressMailbox(tokman, "<bush@whitehouse.gov>"
        , null
        , "bush@whitehouse.gov");
    // In route form the words before "<" become the phrase; a quoted phrase keeps its quotes in
    // the result, and spaces inside the angle brackets are removed from the address.
    parseAddressMailbox(tokman, "George Bush <bush@whitehouse.gov>"
        , "George Bush"
        , "bush@whitehouse.gov");
    parseAddressMailbox(tokman, "\"George H. W. Bush\" <bush@whitehouse.gov>"
        , "\"George H. W. Bush\""
        , "bush@whitehouse.gov");
    parseAddressMailbox(tokman, "\"George H. W. Bush\"<bush@whitehouse.gov>"
        , "\"George H. W. Bush\""
        , "bush@whitehouse.gov");
    parseAddressMailbox(tokman, "\"George H. W. Bush\"<   bush @ whitehouse.gov >"
        , "\"George H. W. Bush\""
        , "bush@whitehouse.gov");

    // RFC 822 look-alike special cases
    parseAddressMailbox(tokman, "\":sysmail\"@  Some-Group. Some-Org"
        , null    // no phrase
        , "\":sysmail\"@Some-Group.Some-Org");
    // Two comments are expected to be joined into one phrase with the inner double space
    // preserved, so the phrase text is not re-spaced.
    parseAddressMailbox(tokman, "Muhammed.(I am  the greatest) Ali @(the)Vegas.WBA"
        , "I am  the greatest the"
        , "Muhammed.Ali@Vegas.WBA");
    parseAddressMailbox(tokman, "jdoe+@super.host.example (John Q. \"Jack\" Doe, III)"
        , "John Q. \"Jack\" Doe, III"
        , "jdoe+@super.host.example");
}

/**
 * Parses input as a single mailbox and prints expected against actual values. The address must
 * match exactly; a null expectedphrase means the phrase is not compared, so such cases pass
 * whatever phraseString returns. A null from getMAILBOX, or a token that is not a TokMAILBOX, is
 * reported as FAILED.
 */
private static final void
parseAddressMailbox(TokManHeader tokman
    , String input
    , String expectedphrase
    , String expectedaddress)
        throws IOException
{
    println("\t         Parse: '" + input + "'");
    // A new AgoBufferingReader over the case's string becomes the shared tokenizer's input for
    // this parse.
    tokman.setReader(new AgoBufferingReader(new StringReader(input)));
    Tok token;
    if (null == (token = tokman.getMAILBOX())) {
        println(FAILED);
    }
    
    if (token instanceof TokMAILBOX) {
        TokMAILBOX mailboxtoken = (TokMAILBOX)token;
        String resultphrase = mailboxtoken.phraseString();
        String resultaddress = mailboxtoken.addressString();
        println("\tExpect address: '" + expectedaddress + "'");
        println("\t           Got: '" + resultaddress + "'");
        println("\t Expect phrase: '" + expectedphrase + "'");
        println("\t           Got: '" + resultphrase + "'");

        // Example: the route-form case with a phrase must match both strings, while a case with
        // expectedphrase null is judged by addressString alone.
        if (!expectedaddress.equals(resultaddress)
            || (null != expectedphrase
                && !expectedphrase.equals(resultphrase)))
        {
            println(FAILED);
        } else {
            println(PASSED);
        }
    } else {
        println(FAILED);
    }
}

private static final void
parseAddressList(TokManHeader tokman
    , String input)
        throws IOException
{
    tokman.setReader(new AgoBufferingReader(new StringReader(input)));
    tokman.getAddressList();
}

////////////////////////////////////////////////////////////////////////////////
// testMailParser()
//      Parses message.N files with AgoMailParser
/////////////////////
static
public void
testMailParser()
    throws IOException
{
    println("\tTesting MailParser");
    println();
    AgoMailParser parser = new AgoMailParser(true);
    AgoMIMEPart message;

    int messagecount = 0;
    File messagefile;
    // Files message.0, message.1 and so on are processed until the first missing index, so a gap
    // ends the run: if message.2 is absent, message.3 is never read.
    while ((messagefile = new File("message." + messagecount)).exists()) {
        print("\tMessage " + messagecount + " [Parse] ");
        // Each file is read as characters through AgCharInputStreamReader and a buffering reader,
        // parsed into an AgoMIMEPart tree, then wrapped in AgoMailMessage for the verify step.
        message = parser.parseMessage(new AgoBufferingReader(
                new AgCharInputStreamReader(
                    new FileInputStream(messagefile.getName()))));
        AgoMailMessage mailmessage = new AgoMailMessage(message);

        print("[Verify] ");
        verifyMailMessage(messagecount, mailmessage);

        println();
        ++messagecount;
    }
}

public static void
verifyMailMessage(int message, AgoMailMessage mailmessage)
    throws IOException
{
    // Any earlier dump file for this message index is deleted before a new one is opened.
    File outputfile = new File("dump." + message);
    if (outputfile.exists()) {
        outputfile.delete();
    }
    FileWriter outputwriter = new FileWriter(outputfile);
    
    // Each enumerated element is cast to AgoFileAttachmentInputStream, so fileAttachments must
    // yield only that type or the cast throws ClassCastException.
    for (Enumeration enumeration = mailmessage.fileAttachments();
            enumeration.hasMoreElements(); )
    {
        System.out.println("Attachment " + 
                ((AgoFileAttachmentInputStream)enumeration.nextElement()).filename());
    }
    
    outputwriter.close();
}

private static void
dumpList(String fieldname
    , Enumeration enumeration
    , Writer outputwriter)
        throws IOException
{
    while (enumeration.hasMoreElements()) {
        outputwriter.write(fieldname
            + ": "
            + enumeration.nextElement().toString()
            + "\n\r");
    }
}

private static void
dumpField(String fieldname
    , String value)
{
    if (null != value) {
        println(fieldname + ": " + value);
    }
}

////////////////////////////////////////////////////////////////////////////////
// testMIME
//      Builds a multipart MIME message and sends it
/////////////////
public static void testMIME()
    throws IOException
{
    println("\tTesting AgoMIME...");
    // Builds a multipart/mixed message with four parts: a 7bit us-ascii plain text body from
    // file.7bit, a quoted-printable iso-8859-1 HTML body from file.html, and base64 parts for
    // duke.gif and file.base64.
    AgoMIMEPartMultipart multipart = new AgoMIMEPartMultipart("mixed");
    // Text parts load their content through a FileReader into an AgoCharStoreDyna and carry a
    // charset, while the image and application parts take an AgoByteStoreFile and no charset.
    AgoMIMEPartText textpart = new AgoMIMEPartText("plain"
            , null
            , new AgoCharSetIdentifier("us-ascii")
            , new AgoEncodingIdentifier(TEST_7BIT)
            , new AgoCharStoreDyna(new FileReader("file.7bit")));
    multipart.addPart(textpart);

    textpart = new AgoMIMEPartText("html"
            , null
            , new AgoCharSetIdentifier("iso-8859-1")
            , new AgoEncodingIdentifier(TEST_QUOTED_PRINTABLE)
            , new AgoCharStoreDyna(new FileReader("file.html")));
    multipart.addPart(textpart);

    AgoMIMEPartImage imagepart = new AgoMIMEPartImage("gif"
            , null
            , new AgoEncodingIdentifier(TEST_BASE64)
            , new AgoByteStoreFile("duke.gif"));
    multipart.addPart(imagepart);

    AgoMIMEPartApplication applicationpart
        = new AgoMIMEPartApplication("octet-stream"
            , null
            , new AgoEncodingIdentifier(TEST_BASE64)
            , new AgoByteStoreFile("file.base64"));
    multipart.addPart(applicationpart);

    // The To header is supplied as an AgRFC822HeaderFieldDestination object rather than a string,
    // and Date is stamped with the current time from Util.
    AgRFC822HeaderFieldDestination tofield 
        = new AgRFC822HeaderFieldDestination("To");
    multipart.setHeaderField("Date"
        , Util.getTimeDateString());
    multipart.setHeaderField(tofield);
    multipart.setHeaderField("MIME-Version"
        , "1.0");
    multipart.setHeaderField("From"
        , "\"Test User\" <user@home.example>");
    multipart.setHeaderField("Subject"
        , "First message from Mail Services!");

    sendAgMIME(multipart);
}

public static void
sendAgMIME(AgoMIMEPart message)
    throws IOException
{
    // The message is submitted over SMTP to localhost; the server name must be adjusted to reach
    // another host.
    AgoSMTPSender sender = new AgoSMTPSender(true);
    String server = "localhost";
    
    // server should be set to your machine name for local tests.
    
    try {
        // Port 25 is the standard SMTP port. A connection failure prints a line to standard error
        // and returns, so submit is never attempted without a session.
        sender.connect(server, 25, "localhost");
    } catch (AgoInternetClientException exception) {
        System.err.println("\tFailed: " + exception);
        return;
    }

    // The envelope sender and recipient list passed to submit are separate objects from the From
    // and To header fields set on the message.
    AgoRFC821Recipient fromaddress = new AgoRFC821Recipient("user@home.example");
    AgoRFC821RecipientList deliverylist = new AgoRFC821RecipientList();

    deliverylist.add("user@home.example");
    try {
        sender.submit(message
            , fromaddress
            , deliverylist);
    } catch (AgoInternetClientException exception) {
        // Submission failures go to standard output, while connection failures above go to
        // standard error.
        System.out.println("\tFailed with IOException: " + exception);
    }
}

public static void testPOP3()
    throws IOException, AgoPOP3ClientException
{
    String server = "localhost";
    String username = "testuser";
    String password = "PASSWORD";
    AgoByteStore messagedata;

    AgoPOP3Client client = new AgoPOP3Client(true);

    try {
        // Port 110 is the standard POP3 port.
        client.connect(server, 110, username, password);
        try {
        // Messages are fetched by index from 0 to the count minus one; each one's length is
        // printed and the message is then deleted, so a complete run empties the mailbox.
        int messages = client.getMessageCount();
        for (int message = 0; message < messages; ++message) {
            messagedata = client.getMessage(message);
            System.out.println("Message " + message + " length " + messagedata.length());
            client.deleteMessage(message);
        }
        } finally {
            // The finally block disconnects even when a fetch or delete throws; that exception
            // then reaches the outer catch, which also handles a failed connect.
            client.disconnect();
        }
    } catch (AgoInternetClientException exception) {
        print("Failure " + exception);
    }
}

public static void testMailSend()
    throws AgoMailSendException
{
    // Uses the higher-level AgoMailSend builder: sender, subject, one named recipient, an HTML
    // body from mailsend.html and a file attachment, after which submitMessage sends through the
    // named mail host.
    AgoMailSend send = new AgoMailSend();
    send.setFrom("MailSend Test", "sender@vendor.example");
    send.setSubject("Test message from AgoMailSend class.");
    send.addToAddress("Test User", "recipient@vendor.example");
    send.addHTMLTextPartFromFile("mailsend.html");
    send.addFileAttachment("//..//AgoMailSend.java");
	send.submitMessage("mail.vendor.example");
}

static
public void testPhraseEncoder()
{
    println("\tTesting PhraseEncoder");
    println();

    // Plain words with no charset are expected back unchanged.
    testPhraseEncoder("George"
        , "George"
        , null);
    testPhraseEncoder("George Bush"
        , "George Bush"
        , null);
    testPhraseEncoder("George Herber Walker Bush"
        , "George Herber Walker Bush"
        , null);
    // A phrase containing periods is expected back wrapped in double quotes, since "." is a
    // special character in an RFC 822 phrase.
    testPhraseEncoder("George H. W. Bush"
        , "\"George H. W. Bush\""
        , null);
    // Non-ASCII input with a charset is expected as an RFC 2047 encoded word of the form
    // =?charset?B?...?=, where B marks base64 of the text in that charset.
    testPhraseEncoder("George Bush\u00AE"
        , "=?iso-8859-1?B?R2VvcmdlIEJ1c2iu?="
        , "iso-8859-1");
    testPhraseEncoder("George\u304b\u306a\u6f22\u5b57"
        , "=?iso-2022-jp?B?R2VvcmdlGyRCJCskSjRBO3obKEI=?="
        , "iso-2022-jp");
}

static
public void testPhraseEncoder(String input
    , String expect
    , String charset)
{
    String result = 
        Util.encodePhrase(input, charset);
    println("\t        Encode: '" + input + "'");
    println("\t Expect phrase: '" + expect + "'");
    println("\t           Got: '" + result + "'");
    // expect is the receiver of equals, so a null result is reported as FAILED rather than
    // throwing.
    if (expect.equals(result)) {
        println(PASSED);
    } else {
        println(FAILED);
    }
}

////////////////////////////////////////////////////////////////////////////////
// testByteStore()
//      Runs ByteStore tests from small and large stores 
//////////////////////////
static
public void
testByteStore()
    throws AgoMailSendException
{
    // The sizes 512*1024 = 524288 and 2048*1024 = 2097152 are loop bounds for testByteStore;
    // passFail prints each verdict.
    passFail(testByteStore("small", 512 * 1024));    // 1/2 meg
    passFail(testByteStore("large", 2048 * 1024));    // 2 meg
}

////////////////////////////////////////////////////////////////////////////////
// testByteStore()
///////////////////
static
public boolean
testByteStore(String description, int size)
    throws AgoMailSendException
{
    // Fills an AgoByteStoreDyna with a repeating pattern, then reads it back twice, first through
    // getInputStream and then through the store's own read after rewinding, returning false at the
    // first mismatch or exception.
    print("\tTesting "
        + description
        + " AgoByteStore ");
    int value;
    AgoByteStoreDyna store = new AgoByteStoreDyna();

    print("[Write " + size / 1024 + "K] ");
    // Example: with size 524288 the outer loop runs 2048 times (pass = 0, 256, ..., 524032) and
    // each run appends the 255 values 0 to 254, so 522240 bytes are written; both verify loops use
    // the same bounds and expect the same sequence.
    for (int pass = 0;
            pass < size;
            pass += 256)
    {
        for (value = 0;
                value < 255;
                ++value)
        {
            try {
                // An append failure is printed and the loop continues rather than returning.
                store.append(value);
            } catch (IOException e) {
                System.err.println("Failure");
                e.printStackTrace();
            }
        }
    }

    InputStream in;
    try {
        in = store.getInputStream();
    } catch (Exception e) {
        System.out.println(FAILED);
        e.printStackTrace();
        return false;
    }
    print("[Stream Verify] ");
    for (int pass = 0;
            pass < size;
            pass += 256)
    {
        for (value = 0;
                value < 255;
                ++value)
        {
            int compare;
            try {
                // read returns 0 to 255, or -1 at end of data, so a store shorter than what was
                // appended shows up as "Got -1".
                if ((compare = in.read()) != value) {
                    println();
                    println("Got " + compare 
                        + " should have gotten " + value
                        + " at pass " + pass);
                    return false;
                }
            } catch (IOException e) {
                println();
                println("Exception");
                e.printStackTrace();
                return false;
            }
        }
    }

    // Read
    store.setOffset(0);
    // The offset was reset to 0 just above, so these direct store.read calls start again at the
    // first byte.
    print("[Read Verify]");
    for (int pass = 0;
            pass < size;
            pass += 256)
    {
        for (value = 0;
                value < 255;
                ++value)
        {
            int compare;
            try {
                if ((compare = store.read()) != value) {
                    println();
                    println("Got " + compare 
                        + " should have gotten " + value
                        + " at pass " + pass);
                    return false;
                }
            } catch (IOException e) {
                System.err.println("Failure");
                e.printStackTrace();
                return false;
            }
        }
    }

    // Reaching here means both read-back passes matched every byte.
    return true;
}

////////////////////////////////////////////////////////////////////////////////
// testCharStore()
//      Runs CharStore tests from small and large stores
//////////////////////////
static
public void
testCharStore()
    throws AgoMailSendException
{
    // The pass counts 2 and 20 repeat the full 65535-char cycle, giving 131070 and 1310700 chars.
    passFail(testCharStore("small", 2));
    passFail(testCharStore("large", 20));
}

////////////////////////////////////////////////////////////////////////////////
// testCharStore()
//      runs CharStore tests on small and large stores
////////////////
static
public boolean
testCharStore(String description, int passes)
    throws AgoMailSendException
{
    // Follows the byte-store pattern with chars: each pass appends every value 0 to 65534, then
    // the data is checked through getReader and again through store.read after rewinding. Unlike
    // the byte test, an append failure ends the test with false.
    print("\tTesting " + description + " AgoCharStore ");
    int value;
    AgoCharStoreDyna store = new AgoCharStoreDyna();
    Reader reader;

    print("[Write] ");
    for (int pass = 0; pass < passes; ++pass) {
        value = 0;
        // value advances only after a successful append, and the loop stops at 65534, so the char
        // value 65535 is never stored.
        while (value < 65535) {
            try {
                store.append(value);
                ++value;
            } catch (IOException e) {
                println();
                println("Failure");
                e.printStackTrace();
                return false;
            }
        }
    }

    try {
        reader = store.getReader();
    } catch (Exception e) {
        println();
        println("Exception!");
        e.printStackTrace();
        return false;
    }
    print("[Verify 1] ");
    for (int pass = 0; pass < passes; ++pass) {
        for (value = 0;
                value < 65535;
                ++value)
        {
            int compare;
            try {
                // Reader.read returns 0 to 65535, or -1 at end of data, so each stored value
                // compares directly with the int counter.
                if ((compare = reader.read()) != value) {
                    println();
                    println("Got " + compare 
                        + " should have gotten " + value
                        + " at pass " + pass);
                    return false;
                }
            } catch (IOException e) {
                println();
                println("Exception");
                e.printStackTrace();
                return false;
            }
        }
    }

    // Read
    store.setOffset(0);
    // The offset was reset to 0 just above, so this pass reads the store itself from the first
    // char.
    println("[Verify 2] ");
    for (int pass = 0; pass < passes; ++pass) {
        for (value = 0;
                value < 65535;
                ++value)
        {
            int compare;
            try {
                if ((compare = store.read()) != value) {
                    println("FAILED!");
                    println("Got " + compare 
                        + " should have gotten " + value
                        + " at pass " + pass);
                    return false;
                }
            } catch (IOException e) {
                println();
                println("Exception");
                e.printStackTrace();
                return false;
            }
        }
    }
    return true;
}

/**
 * Both streams are wrapped in BufferedInputStream so the byte-at-a-time loop does not call the
 * underlying streams once per byte. The loop ends when both return -1 at the same step; if one
 * ends first, -1 meets a data byte and the result is false, e.g. a 10-byte and an 11-byte stream
 * differ at the eleventh read. Closing the wrappers also closes the streams passed in.
 */
public static boolean compare(InputStream in1, InputStream in2)
    throws IOException
{
    in1 = new BufferedInputStream(in1);
    in2 = new BufferedInputStream(in2);
    int b1;
    do {
        b1 = in1.read();
        int b2 = in2.read();
        if (b1 != b2) {
            return false;
        }
    } while (b1 != -1);
    in1.close(); in2.close();
    return true;
}

/**
 * Prints a newline to end the progress line built with print, then the verdict, and returns result
 * unchanged so callers can test it as well.
 */
public static boolean passFail(boolean result)
{
    println();
    println(result ? PASSED : FAILED);
    return result;
}

/**
 * Prints without a newline so steps such as "[Encoding] [Decoding]" build up on one progress line.
 */
public static void print(String string)
{
    System.out.print(string);
}

public static void println()
{
    System.out.println();
}

public static void println(String string)
{
    System.out.println(string);
}

}
