package psi.bioreactor.server.license.keys;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import psi.bioreactor.server.license.LicenseUtils;

/**
 * Protects key files with a password based AES key, as core/utils/SymmetricCrypt does. The
 * maker's key file password is not part of this tree: a placeholder stands in for it.
 */
public class KeyEncryptor {

    private static final String PASSWORD = "KEY_PASSWORD_PLACEHOLDER";
    private static final byte[] SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final SecretKey key;

    public KeyEncryptor() throws InvalidKeySpecException, NoSuchAlgorithmException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey derived = factory.generateSecret(new PBEKeySpec(PASSWORD.toCharArray(), SALT, 65536, 128));
        key = new SecretKeySpec(derived.getEncoded(), "AES");
    }

    /** Returns the Base64 of the encrypted text. */
    public String encrypt(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return DatatypeConverter.printBase64Binary(cipher.doFinal(plain.getBytes(LicenseUtils.CHARSET)));
    }
}
