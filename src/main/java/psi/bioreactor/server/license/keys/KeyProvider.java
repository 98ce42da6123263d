/*
 * Holds the RSA or DSA key pair that signs and verifies licenses. getInstance fixes the algorithm.
 * Keys then come from generateKeys or from decoding Base64 text, and the write methods store them
 * as wrapped Base64 files, the private key only after the KeyEncryptor has encrypted its Base64.
 * The key fields start null, so writing or getPrivateKey must come after a key has been generated
 * or decoded.
 */
package psi.bioreactor.server.license.keys;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.bind.DatatypeConverter;

import psi.bioreactor.server.license.LicenseException;
import psi.bioreactor.server.license.LicenseUtils;

/**
 * The RSA or DSA key pair of the license signatures. Public keys are written as Base64 of their
 * X.509 form, private keys as Base64 of their PKCS#8 form, encrypted by the KeyEncryptor.
 */
public class KeyProvider {

    private final KeyEncryptor encryptor;
    private final String alg;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    private KeyProvider(KeyEncryptor encryptor, String alg) {
        this.encryptor = encryptor;
        this.alg = alg;
    }

    public static String defaultAlgorithm() {
        return "RSA";
    }

    public static KeyProvider getInstance(KeyEncryptor encryptor, String alg) {
        // Only RSA and DSA are accepted because the name feeds KeyFactory, KeyPairGenerator and
        // the signature name alike.
        if (!"RSA".equals(alg) && !"DSA".equals(alg)) {
            throw new IllegalArgumentException("Unsupported key algorithm: " + alg);
        }
        return new KeyProvider(encryptor, alg);
    }

    public String getSignatureAlg() {
        // The name is built from the key algorithm: RSA gives SHA256withRSA, a name that
        // Signature.getInstance accepts.
        return "SHA256with" + alg;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void generateKeys() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        publicKey = pair.getPublic();
        privateKey = pair.getPrivate();
    }

    public void writePublicKey(String file) throws LicenseException {
        writeKey(file, DatatypeConverter.printBase64Binary(publicKey.getEncoded()));
    }

    public void writePrivateKey(String file) throws LicenseException {
        try {
            // The private key is Base64 encoded first and then encrypted, so the file holds the
            // encryptor's output rather than the PKCS#8 Base64 itself.
            writeKey(file, encryptor.encrypt(DatatypeConverter.printBase64Binary(privateKey.getEncoded())));
        } catch (GeneralSecurityException e) {
            throw new LicenseException("Error encrypting private key: " + e.getMessage(), e);
        }
    }

    private static void writeKey(String file, String base64) throws LicenseException {
        // Writes in LicenseUtils.CHARSET and closes the file even when writing fails.
        try (Writer writer = new FileWriter(file, LicenseUtils.CHARSET)) {
            LicenseUtils.writeBase64(writer, base64);
        } catch (IOException e) {
            throw new LicenseException("Error writing key file " + file + ": " + e.getMessage(), e);
        }
    }

    public void decodePrivateKey(String base64) throws InvalidKeySpecException, NoSuchAlgorithmException {
        byte[] encoded = DatatypeConverter.parseBase64Binary(base64);
        // Replaces any private key held before; the text must be the plain PKCS#8 Base64, not the
        // encrypted file content.
        privateKey = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public PublicKey decodePublicKey(String base64) throws InvalidKeySpecException, NoSuchAlgorithmException {
        byte[] encoded = DatatypeConverter.parseBase64Binary(base64);
        // The key is stored as well as returned, so it replaces a public key from generateKeys.
        publicKey = KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(encoded));
        return publicKey;
    }
}
