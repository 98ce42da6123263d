/*
 * Collects static helpers for time and duration formatting, conversion of experiment times between
 * tenths of a second and export formats, XML, CSV and HTML escaping, socket address parsing, text
 * reading, manifest version lookup and small numeric conversions. The date-time and duration
 * formatters are built lazily from ConfigSession properties, fall back to locale or fixed
 * defaults, and are cached in static fields. Every read or replacement of those cached formatters
 * happens under the Utilities.class lock, because a SimpleDateFormat keeps mutable state while
 * formatting. setDateTimeFormat swaps the cached date-time format and stores its pattern in the
 * configuration. The other helpers keep no state.
 */
package psi.bioreactor.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.scripting.experiment.ExportTimeFormat;

public class Utilities {
    /**
     * Read once at class load, so later changes to the default locale do not affect any formatter
     * here.
     */
    public static final Locale LOCALE_FMT = Locale.getDefault(Locale.Category.FORMAT);

    private static final String TIME_FMT = "HH:mm:ss.SSS";
    private static final String FILE_DATE_TIME_FMT = "yyyy-MM-dd-HH-mm-ss";

    /**
     * Used only to obtain the locale's medium date and time pattern, which becomes the fallback
     * when no datetime.format property is configured.
     */
    private static final SimpleDateFormat DF = (SimpleDateFormat) DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, LOCALE_FMT);
    private static final String USER_DATE_TIME_FMT = DF.toPattern();

    /**
     * Built by dateTimeFormat on first use and replaced by setDateTimeFormat; accessed only under
     * the class lock.
     */
    private static DateFormat DATE_TIME_FORMAT;

    /**
     * Built once by getDurationFormat and never replaced, so a duration.time.format change made
     * after first use takes no effect until restart.
     */
    private static DateFormat DURATION_FORMAT;

    private static final MyDecimalFormatter HOURS_TIME_FMT = new MyDecimalFormatter("0.######", '.');
    private static final MyDecimalFormatter SECONDS_TIME_FMT = new MyDecimalFormatter("0.#", '.');


    public static String formatTimeMs(long ticksMs) {
        // A new formatter per call avoids sharing state between threads. It uses the JVM default
        // time zone, so epoch milliseconds show as local wall-clock time.
        SimpleDateFormat df = new SimpleDateFormat(TIME_FMT, LOCALE_FMT);
        Date d = new Date(ticksMs);
        return df.format(d);
    }

    public static String formatFileTime(long ticksMs) {
        // The pattern contains no colons or spaces, so the result can be embedded in a file name.
        SimpleDateFormat df = new SimpleDateFormat(FILE_DATE_TIME_FMT, LOCALE_FMT);
        Date d = new Date(ticksMs);
        return df.format(d);
    }

    public static String formatDateTime(long ticksMs) {
        Date d = new Date(ticksMs);
        // Holds the same class lock that dateTimeFormat and setDateTimeFormat use, so the shared
        // formatter is never used by two threads at once.
        synchronized (Utilities.class) {
            return dateTimeFormat().format(d);
        }
    }

    public static synchronized void setDateTimeFormat(String fmt) throws IllegalArgumentException {
        try {
            // An invalid pattern throws here, before the field or the configuration changes, so
            // the previous format stays in effect.
            DATE_TIME_FORMAT = new SimpleDateFormat(fmt, LOCALE_FMT);
            ConfigSession cfg = ConfigSession.getInstance();
            // Stored under the same key that dateTimeFormat reads, so the choice is used again
            // when the format is next built from configuration.
            cfg.setProperty("datetime.format", fmt);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    private static synchronized DateFormat dateTimeFormat() {
        // On first use, takes datetime.format from the configuration when a session exists;
        // otherwise it takes the locale's medium pattern.
        if (DATE_TIME_FORMAT == null) {
            ConfigSession cfg = ConfigSession.getInstance();
            String fmt = USER_DATE_TIME_FMT;
            if (cfg != null) {
                fmt = cfg.getProperty("datetime.format", fmt);
            }
            DATE_TIME_FORMAT = new SimpleDateFormat(fmt, LOCALE_FMT);
        }
        return DATE_TIME_FORMAT;
    }

    public static String formatDurationSec(int durationSec) {
        // Multiplies as a long because durationSec * 1000 overflows an int above 2147483 seconds.
        long dur = durationSec * 1000L;
        // The day count is prefixed because HH wraps at 24. With the default pattern, 90061 s
        // gives days = 1 and 90061000 ms, which formats as 01:01:01, so the result is "1d
        // 01:01:01".
        int days = durationSec / (24 * 3600);
        synchronized (Utilities.class) {
            return (days > 0 ? days + "d " : "") + getDurationFormat().format(dur);
        }
    }

    public static String formatDurationSecH(int durationSec) {
        // Hours are not wrapped into days: 90061 s gives 25, 61 / 60 = 1 and 1, so the result is
        // "25:01:01".
        return String.format("%d:%02d:%02d",
                durationSec / (60 * 60),
                durationSec % (60 * 60) / 60,
                durationSec % 60);
    }

    private static synchronized DateFormat getDurationFormat() {
        if (DURATION_FORMAT == null) {
            ConfigSession cfg = ConfigSession.getInstance();
            String defaultFmt = "HH:mm:ss";
            String fmt = (cfg == null) ? defaultFmt : cfg.getProperty("duration.time.format", defaultFmt);
            DURATION_FORMAT = new SimpleDateFormat(fmt, LOCALE_FMT);
            // GMT+0 makes the formatter read the millisecond value as pure elapsed time, with no
            // local offset added to the hours.
            DURATION_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }
        return DURATION_FORMAT;
    }

    //todo: zkusit pouzit standardni metodu StringEscapeUtils.escapeXml(String)
    public static String escapeElement(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.isEmpty()) return text;

        StringBuilder out = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each char above 0x7F and each of the four markup characters becomes a decimal
            // character reference; for example, "a<b" becomes "a&#60;b".
            if (c > 0x7F || c == '"' || c == '<' || c == '>' || c == '&') {
                out.append("&#").append((int) c).append(";");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String escapeCsv(char csvSep, String value) {
        // escape if contains separator
        if (value != null) {
            // Only values that contain the separator are quoted; inner double quotes are
            // backslash-escaped, so with ';' the value a;"b" becomes "a;\"b\"" with surrounding
            // quotes, while values without the separator come back unchanged.
            if (value.indexOf(csvSep) >= 0) {
                // quotes must be encoded also
                value = value.replace("\"", "\\\"");
                value = "\"" + value + "\"";
            }
        }
        return value;
    }

    public static InetSocketAddress createInetSocketAddress(String addrStr) throws IllegalArgumentException {
        // Expects "host" or "host:port". Trimmed " box:5000 " gives host "box" and port 5000, and
        // without a port the configured server TCP port is used. A non-numeric port becomes an
        // IllegalArgumentException, and InetSocketAddress rejects ports outside 0 to 65535 the
        // same way.
        String[] addrSplit = addrStr.trim().split(":");
        String hostName = addrSplit[0];
        int port = ConfigSession.getInstance().getServerTcpPort();
        if (addrSplit.length > 1) {
            try {
                port = Integer.parseInt(addrSplit[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return new InetSocketAddress(hostName, port);
    }

    /**
     * timeTenths counts tenths of a second. For 12345: HOURS gives 12345 / 36000 = 0.342916...,
     * SECONDS gives 1234.5, MILLISECONDS gives 1234500, and FORMATTED uses 1234 s.
     */
    public static String formatExpTime(int timeTenths, ExportTimeFormat timeFormat) {
        switch (timeFormat) {
            case HOURS: {
                double hours = timeTenths / 36_000.0;
                return HOURS_TIME_FMT.format(hours);
            }
            case SECONDS: {
                double seconds = timeTenths / 10.0;
                return SECONDS_TIME_FMT.format(seconds);
            }
            case MILLISECONDS: {
                return Long.toString(timeTenths * 100L);
            }
            case FORMATTED: {
                // Adding 3 before dividing rounds up from .7: 12347 gives 1235 s, while 12346
                // gives 1234 s.
                return Utilities.formatDurationSec((timeTenths + 3) / 10);
            }
        }
        // Fallback for any format value the switch does not handle: the raw tenths as an integer.
        return Integer.toString(timeTenths);
    }

    public static int parseExpTime(String timeStr, ExportTimeFormat timeFormat) {
        try {
            int timeTenths;
            switch (timeFormat) {
                case HOURS:
                    // Rounds to the nearest tenth: "1.5" hours gives 1.5 * 3600 * 10 = 54000.
                    timeTenths = (int) Math.round(NumberParser.parseDoubleEnUs(timeStr) * 3600. * 10.);
                    break;
                case SECONDS:
                    timeTenths = (int) Math.round(NumberParser.parseDoubleEnUs(timeStr) * 10.);
                    break;
                case MILLISECONDS:
                    // Parsed as a long, so millisecond values beyond the int range are accepted
                    // before dividing; the division truncates, so "1299" gives 12.
                    timeTenths = (int) (Long.parseLong(timeStr) / 100);
                    break;
                default:
                    // Formatted durations with a day prefix are output-only and cannot be
                    // imported.
                    throw new IllegalArgumentException("Formatted time not supported when importing data");
            }
            return timeTenths;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Error parsing time value when importing experiment from file");
        }
    }


    /**
     * Read a resource as text file
     */
    public static String readResourceFile(String resFile) throws IOException {
        // Runs the read with this class's own permissions when a security manager is active.
        String ret = AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> {
                    // The resource name is resolved relative to this class's package unless it
                    // starts with '/'.
                    try (InputStream is = Utilities.class.getResourceAsStream(resFile)) {
                        // A missing resource and a read error both give null, which becomes an
                        // IOException that names the resource.
                        if (is == null)
                            return null;
                        StringBuilder bld = new StringBuilder(1024);
                        // Decodes as UTF-8 and copies the text char by char into the builder.
                        try (BufferedReader s = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                            int c;
                            while ((c = s.read()) != -1) {
                                bld.append((char) c);
                            }
                        }
                        return bld.toString();
                    } catch (IOException e) {
                        return null;
                    }
                }
        );
        if (ret == null) {
            throw new IOException("File cannot be loaded from resources: " + resFile);
        }
        return ret;
    }


    /**
     * Read a file as text
     */
    public static String readFile(File file) throws IOException {
        StringBuilder bld = new StringBuilder(1024);
        // FileReader decodes with the platform default charset, not the fixed UTF-8 that
        // readResourceFile uses.
        try (BufferedReader s = new BufferedReader(new FileReader(file))) {
            int c;
            while ((c = s.read()) != -1) {
                bld.append((char) c);
            }
        }
        return bld.toString();
    }

    public static String shortConnId(Object connId) {
        if (connId == null)
            return null;
        String ret = connId.toString();
        ret = ret.replace("localhost/127.0.0.1", "localhost");
        ret = ret.replace("/dev/serial/by-id/usb-", "");
        ret = ret.replace("FTDI_FT232R_USB_UART_", "FTDI_");
        ret = ret.replace("FTDI_USB_Serial_Converter_", "FTDI_");
        ret = ret.replace("Prolific_Technology_Inc._USB-Serial_Controller-", "Prolific-");
        ret = ret.replace("usb-9710_", "MosChip-");
        ret = ret.replace("-if00-", "-");
        return ret;
    }

    public static Object escapeHtml(String val) {
        // Escapes angle brackets and turns newlines into <br> tags; null passes through.
        return val != null ? val.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") : null;
    }


    /**
     * Get version and revision from the manifest of the code source containing the given class.
     */
    public static String[] getVersion(Class<?> clazz, Logger logger) {
        // The code source may be null, for example for classes that have none, and then no version
        // is reported.
        CodeSource src = AccessController.doPrivileged(
                (PrivilegedAction<CodeSource>) () -> clazz.getProtectionDomain().getCodeSource()
        );
        if (src == null)
            return null;
        URL srcUrl = src.getLocation();
        File f = null;
        try {
            URI uri = srcUrl.toURI();
            // Only locations on the local file system, a jar file or a classes directory, can be
            // inspected; any other scheme gives null.
            if (!"file".equals(uri.getScheme()))
                return null;
            f = new File(uri);
        } catch (IllegalArgumentException e) {
            logger.warning(e.toString() + " " + srcUrl);
            return null;
        } catch (URISyntaxException e) {
            logger.warning("Invalid URI syntax " + srcUrl);
            return null;
        }
        Manifest mf = null;
        String resourceType = "?";
        // A file is opened as a JAR and its manifest is read; a directory looks for MANIFEST.MF
        // two levels up, so /p/target/classes leads to /p/MANIFEST.MF. A location that is neither
        // a file nor a directory leaves mf null.
        if (f.isFile()) {
            try (JarFile jar = new JarFile(f)) {
                mf = jar.getManifest();
                resourceType = "JAR";
            } catch (IOException e) {
                logger.warning("Cannot obtain version info from jar file");
                return null;
            }
        } else if (f.isDirectory()) {
            File mfFile = new File(f.getParentFile().getParentFile(), "MANIFEST.MF");
            try (FileInputStream fs = new FileInputStream(mfFile)) {
                mf = new Manifest(fs);
                resourceType = "CLS";
            } catch (IOException e) {
                logger.warning("Cannot obtain version info from manifest file");
                return null;
            }
        }
        // Also covers a JAR that has no manifest, for which getManifest returns null.
        if (mf == null)
            return null;

        Attributes attrs = mf.getMainAttributes();
        String name = attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
        // Either attribute may be absent, so the array always has two elements but either can be
        // null.
        String version = (String) attrs.get(Attributes.Name.IMPLEMENTATION_VERSION);
        logger.info(resourceType + " " + name + " Version: " + version);

        String revision = (String) attrs.get(new Attributes.Name("Bundle-Revision"));
        logger.info(resourceType + " " + name + " Revision: " + revision);
        return new String[]{version, revision};
    }

    /**
     * Accepts an optional leading minus followed by one or more ASCII digits: "-12" is true, while
     * "-", "+5", "1.0" and "" are false.
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits until the thread has finished. A null thread or the calling thread itself is not
     * waited for, and an interrupt ends the wait with the interrupt flag set again.
     */
    public static void joinThread(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static double celsToFar(double cels) {
        // For example, 37 °C gives 37 * 9 / 5 + 32 = 98.6 °F; farToCels reverses it, so 212 °F
        // gives 100 °C.
        return cels * 9.0 / 5.0 + 32;
    }

    public static double farToCels(double far) {
        return (far - 32) * 5.0 / 9.0;
    }
}
