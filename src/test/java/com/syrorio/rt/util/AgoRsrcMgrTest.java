/*
 * Checks the resource manager that maps a bundle and a message number to text: substitution of
 * numbered arguments, the fallback for an unknown number, and an exception that builds its message
 * from a bundle. A source scan then finds each main class that constructs a manager with literal
 * bundle arguments, loads that class, and checks its static final int fields against the bundle.
 * Every properties file is also checked for placeholder texts. All faults are collected and
 * compared with an empty list, so one run reports them together.
 */
package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syrorio.srv.mail.AgoInternetClientException;
import com.syrorio.srv.mail.MailResources;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class AgoRsrcMgrTest
{
    @Test
    void argumentsTakeThePlacesOfPercentNumbers()
    {
        AgoRsrcMgr m = MailResources.getIC();
        // Message 7 of the mail client bundle takes two arguments, %1 and %2.
        assertEquals("The SMTP server mx:25 refused the connection: 554 busy", m.buildMessage(7, "mx:25", "554 busy"));
        // A missing argument leaves its place empty.
        assertEquals("The SMTP server mx:25 refused the connection: ", m.buildMessage(7, "mx:25", null));
        // %2 and %1 take the second and first array elements wherever they appear, and %% gives a
        // single percent sign.
        assertEquals("a 2 1 % b", AgoRsrcMgr.substitute("a %2 %1 %% b", new String[] { "1", "2" }));
    }

    @Test
    void unknownNumberNamesBundleAndNumber()
    {
        // An unknown number answers the bundle's short name, a # sign and the number, instead of
        // throwing.
        assertEquals("MailResources#999", MailResources.getIC().getString(999));
    }

    @Test
    void exceptionBuildsItsMessageFromTheBundleAndKeepsItsParent()
    {
        IOException cause = new IOException("reset");
        AgoInternetClientException ex = new AgoInternetClientException(cause, 3, "mail.example", "25");
        assertEquals("Could not connect to mail.example 25.", ex.getMessage());
        // getParentException answers the cause given to the constructor, and getExceptionMessage
        // appends the cause's message after a newline.
        assertSame(cause, AgoException.getParentException(ex));
        assertEquals("Could not connect to mail.example 25.\nreset", AgoException.getExceptionMessage(ex));
    }

    /** "Ag admin resource 34", "Cipher suite name 1: %1 %2": a class name and a number, no message. */
    private static final Pattern PLACEHOLDER = Pattern.compile("[A-Z][a-z]+( [a-z0-9]+)* \\d+(: %1( %2)?)?|\\d+|.*\\b(TODO|FIXME|XXX)\\b.*");

    @Test
    void everyBundleHasARealTextForEachKeyItsClassNames() throws Exception
    {
        List<String> faults = new ArrayList<>();
        // The second group stops at a percent sign or a quote, so a pattern argument yields only
        // the prefix before its %.
        Pattern made = Pattern.compile("new\\s+AgoRsrcMgr\\s*\\(\\s*\"([^\"]*)\"\\s*,\\s*\"([^\"%]*)");
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            // ISO-8859-1 maps every byte to a character, so no source fails to decode.
            Matcher m = made.matcher(Files.readString(source, java.nio.charset.StandardCharsets.ISO_8859_1));
            String rel = Paths.get("src/main/java").relativize(source).toString().replace('\\', '/');
            // Only the first construction in each file is used, and the manager's own source is
            // skipped.
            if (!m.find() || rel.endsWith("rt/util/AgoRsrcMgr.java"))
                continue;
            String bundle = m.group(1) + m.group(2);
            // The two captured groups, joined, must name a properties resource on the test class
            // path.
            if (getClass().getClassLoader().getResource(bundle + ".properties") == null) {
                faults.add(bundle + ": no bundle");
                continue;
            }
            Class<?> c;
            try {
                // The class name is the relative path without .java, with slashes turned into
                // dots; it is loaded without initializing it, and a class that cannot be found is
                // skipped.
                c = Class.forName(rel.substring(0, rel.length() - 5).replace('/', '.'), false, getClass().getClassLoader());
            }
            catch (ClassNotFoundException notBuilt) {
                continue;
            }
            // Rebuilds a pattern argument by appending %1.123 to the captured prefix.
            AgoRsrcMgr rm = new AgoRsrcMgr(m.group(1), m.group(2) + "%1.123");
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Only static final int fields are taken as message numbers.
                if (f.getType() != int.class || !Modifier.isStatic(mod) || !Modifier.isFinal(mod))
                    continue;
                int key = f.getInt(null);
                String text = rm.getString(key);
                // "User not found error" for USER_NOT_FOUND_ERROR: the constant's name, no message
                String name = f.getName().replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
                // An answer of prefix, #, key is the fallback, so the number has no text in the
                // bundle.
                if (text.equals(m.group(2) + "#" + key))
                    faults.add(bundle + " " + key + " (" + f.getName() + "): no text");
                else if (text.replaceAll("(:? ?%\\d)+$", "").equalsIgnoreCase(name))
                    faults.add(bundle + " " + key + " (" + f.getName() + "): " + text);
            }
        }
        List<Path> bundles;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/resources"))) {
            bundles = walk.filter(p -> p.toString().endsWith(".properties")).collect(Collectors.toList());
        }
        for (Path b : bundles) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(b)) {
                p.load(in);
            }
            for (String key : p.stringPropertyNames())
                if (PLACEHOLDER.matcher(p.getProperty(key)).matches())
                    faults.add(b.getFileName() + " " + key + ": " + p.getProperty(key));
        }
        // Comparing with an empty list shows every fault at once when the test fails.
        assertEquals(List.of(), faults);
    }
}
