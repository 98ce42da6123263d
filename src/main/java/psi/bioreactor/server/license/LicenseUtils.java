package psi.bioreactor.server.license;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers shared by the license files and key files: Base64 is written in lines of 64
 * characters and read back with all white space removed.
 */
public final class LicenseUtils {

    public static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final int LINE_LENGTH = 64;

    private LicenseUtils() {
    }

    public static void writeBase64(Writer writer, String base64) throws IOException {
        String text = base64.replaceAll("\\s", "");
        for (int i = 0; i < text.length(); i += LINE_LENGTH) {
            writer.write(text, i, Math.min(LINE_LENGTH, text.length() - i));
            writer.write("\n");
        }
    }

    /**
     * Reads a classpath resource of Base64 text. Throws FileNotFoundException when the resource is
     * absent.
     */
    public static String readBase64Resource(String resource) throws IOException {
        InputStream in = LicenseUtils.class.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource);
        }
        StringBuilder bld = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET))) {
            String line;
            while ((line = reader.readLine()) != null) {
                bld.append(line.trim());
            }
        }
        return bld.toString();
    }
}
