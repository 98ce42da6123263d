/*
 * Builds a plain-text license body from an optional source file plus key=value properties, signs
 * it with the key provider's private key and signature algorithm, and writes the body and a Base64
 * signature between marker lines. createLicense sets the order: it builds the body, decrypts and
 * loads the private key, then signs and writes. writeSignature depends on licenseText and the
 * decoded private key already being in place. generateKeys takes a separate path, in which the
 * provider creates a key pair and writes each key to its own file.
 */
package psi.bioreactor.server.license.generator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.DatatypeConverter;

import psi.bioreactor.core.utils.SymmetricCrypt;
import psi.bioreactor.server.license.LicenseException;
import psi.bioreactor.server.license.LicenseUtils;
import psi.bioreactor.server.license.keys.KeyProvider;

/**
 * Generates license files.
 */
class LicenseCreator {

    /**
     * Rebuilt from scratch by createPlainContent; the same text is signed and then written, so the
     * verifier sees exactly these bytes plus at most one trailing newline.
     */
    private StringBuilder licenseText;
    private KeyProvider keyProvider;
    /**
     * Appended after the source-file lines in the map's iteration order.
     */
    Map<String, String> licenseProps;
    private String sourceFile;

    /**
     * Leaves sourceFile and licenseProps null, so a license built through this instance would have
     * an empty body; it fits the generateKeys path.
     */
    public LicenseCreator(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    /**
     * 
     * @param keyProvider the Key Provider to use by this license creator
     * @param sourceFile name of the properties file with the plain license
     * @param props other license properties
     */
    public LicenseCreator(KeyProvider keyProvider, String sourceFile, Map<String, String> props) {
        this.keyProvider = keyProvider;
        this.sourceFile = sourceFile;
        this.licenseProps = props;
    }

    /**
     * Reads the license plain file and the license properties
     * and adds them to licenseText
     */
    private void createPlainContent() throws LicenseException {
        // A fresh builder keeps repeated createLicense calls from accumulating earlier content.
        licenseText = new StringBuilder();
        if (sourceFile != null) {
            // Each line is trimmed and ended with a single "\n" whatever its original ending, so "
            // a=1 \r\n" becomes "a=1\n".
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(sourceFile))) {
                while (bufferedReader.ready()) {
                    String line = bufferedReader.readLine();
                    licenseText.append(line.trim()).append("\n");
                }
            } catch (Exception ex) {
                // Any read failure, including a missing file, is wrapped so callers only handle
                // LicenseException.
                throw new LicenseException("Error processing source file: " + ex.getMessage(), ex);
            }
        }
        
        if (licenseProps != null) {
            for (Map.Entry<String, String> entry : licenseProps.entrySet()) {
                // An entry feature.set -> BASIC adds the line "feature.set=BASIC\n".
                licenseText.append(entry.getKey()).append("=").append(entry.getValue()).append(
                    "\n");
            }
        }
    }

    
    /**
     * Opens the FileWriter before signing, so the output file is created or truncated even if
     * signing then fails.
     */
    private void writeSignature(File signatureFile) throws LicenseException {

        try (FileWriter fileWriter = new FileWriter(signatureFile)) {
            Signature signature = Signature.getInstance(keyProvider.getSignatureAlg());
            signature.initSign(keyProvider.getPrivateKey());
            // The verifier must encode with the same LicenseUtils.CHARSET to reproduce these
            // signed bytes.
            signature.update(licenseText.toString().getBytes(LicenseUtils.CHARSET));
            byte[] raw = signature.sign();
            String signatureString = DatatypeConverter.printBase64Binary(raw);
            
            // The newline is added after signing, so it is not covered by the signature; for an
            // empty body lastIndexOf returns -1, which equals length-1 (-1), so nothing is
            // appended.
            if (licenseText.lastIndexOf("\n") != licenseText.length() - 1){
                licenseText.append("\n");
            }
            
            fileWriter.write("-----BEGIN LICENSE -----\n");
            fileWriter.write(licenseText.toString());
            fileWriter.write("-----END LICENSE-----\n");
            fileWriter.write("-----BEGIN SIGNATURE-----\n");
            
            LicenseUtils.writeBase64(fileWriter, signatureString + "\n");
            fileWriter.write("-----END SIGNATURE-----\n");

        } catch (Exception ex) {
            throw new LicenseException("Error writing signature to file " + signatureFile + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * All three provider calls must run in this order, since the keys can only be written after
     * generateKeys creates them.
     */
    public void generateKeys(String publicKeyFile, String privateKeyFile) throws LicenseException {
        try {
            keyProvider.generateKeys();
            keyProvider.writePublicKey(publicKeyFile);
            keyProvider.writePrivateKey(privateKeyFile);
        } catch (NoSuchAlgorithmException | LicenseException ex) {
            throw new LicenseException("Error generating signature: " + ex.getMessage(), ex);
        }
    }

    public void createLicense(String privateKeyRes, File outputFile, String licensePwd) throws LicenseException {
        createPlainContent();
        
        // read private key
        try {
            // privateKeyRes is a classpath resource path; its content is Base64 text that
            // licensePwd decrypts into the encoded private key.
            String cryptedKeyString = LicenseUtils.readBase64Resource(privateKeyRes);
            String keyString = SymmetricCrypt.decryptText(cryptedKeyString, licensePwd);
            keyProvider.decodePrivateKey(keyString);
            
        } catch (FileNotFoundException ex) {
            // Caught ahead of IOException because it is a subclass; this message carries no cause.
            throw new LicenseException("Private key not found");
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
            throw new LicenseException("Error reading private key: " + ex.getMessage(), ex);
        } 

        // Runs only after decodePrivateKey succeeded, because any earlier failure has already
        // thrown.
        writeSignature(outputFile);
    }
}
