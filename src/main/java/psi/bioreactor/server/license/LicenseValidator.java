/*
 * Verifies a signed license file and returns its properties. The public key is decoded from a
 * Base64 classpath resource by the KeyProvider, and the file is split by marker lines into the
 * license text and the signature. The text is checked against the signature with the provider's
 * signature algorithm and only then loaded as Properties. Every failure comes out as a
 * LicenseException.
 */
package psi.bioreactor.server.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import psi.bioreactor.server.license.keys.KeyProvider;

/**
 * Checks a license file as generator/LicenseCreator writes it: the signed text between the license
 * markers, then the Base64 signature between the signature markers.
 */
public class LicenseValidator {

    private static final String BEGIN_LICENSE = "-----BEGIN LICENSE -----";
    private static final String END_LICENSE = "-----END LICENSE-----";
    private static final String BEGIN_SIGNATURE = "-----BEGIN SIGNATURE-----";
    private static final String END_SIGNATURE = "-----END SIGNATURE-----";

    private final KeyProvider keyProvider;

    public LicenseValidator(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    /**
     * Verifies the signed file with the public key resource and returns the license properties.
     */
    public Properties verifyLicenseWithKeyResource(String publicKeyRes, File signed) throws LicenseException {
        PublicKey publicKey;
        try {
            // A missing resource gets its own message; other read or decode errors keep their
            // cause.
            publicKey = keyProvider.decodePublicKey(LicenseUtils.readBase64Resource(publicKeyRes));
        } catch (FileNotFoundException ex) {
            throw new LicenseException("Public key not found");
        } catch (IOException | GeneralSecurityException ex) {
            throw new LicenseException("Error reading public key: " + ex.getMessage(), ex);
        }

        StringBuilder text = new StringBuilder();
        StringBuilder signature = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(signed), LicenseUtils.CHARSET))) {
            // The section being read: text, signature, or null outside both, where lines are
            // dropped.
            StringBuilder part = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Marker lines must match exactly, untrimmed, or they are read as content.
                if (line.equals(BEGIN_LICENSE)) {
                    part = text;
                } else if (line.equals(BEGIN_SIGNATURE)) {
                    part = signature;
                } else if (line.equals(END_LICENSE) || line.equals(END_SIGNATURE)) {
                    part = null;
                } else if (part == text) {
                    // readLine drops the line ending, so each text line is rejoined with "\n"
                    // whatever ending the file used.
                    text.append(line).append("\n");
                } else if (part == signature) {
                    // Signature lines are trimmed and joined, which undoes the 64 character
                    // wrapping of LicenseUtils.writeBase64.
                    signature.append(line.trim());
                }
            }
        } catch (IOException ex) {
            throw new LicenseException("Error reading license file " + signed + ": " + ex.getMessage(), ex);
        }

        try {
            Signature verifier = Signature.getInstance(keyProvider.getSignatureAlg());
            verifier.initVerify(publicKey);
            verifier.update(text.toString().getBytes(LicenseUtils.CHARSET));
            // The properties are loaded only after this check passes, so text that fails it never
            // reaches the caller.
            if (!verifier.verify(DatatypeConverter.parseBase64Binary(signature.toString()))) {
                throw new LicenseException("Invalid license signature");
            }
            Properties props = new Properties();
            // The verified text itself is parsed, so the properties come only from the signed
            // lines.
            props.load(new StringReader(text.toString()));
            return props;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
            throw new LicenseException("Error verifying license: " + ex.getMessage(), ex);
        }
    }
}
