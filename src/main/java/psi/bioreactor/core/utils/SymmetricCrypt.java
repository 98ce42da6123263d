/*
 * Encrypts and decrypts strings with AES, using a key derived from a password by PBKDF2 with
 * HMAC-SHA1, and carries the ciphertext as Base64 text. Each public method derives the key again
 * through createKey on every call, and no state is kept between calls. Because the derivation is
 * fixed, a text decrypts only with the password it was encrypted with. Encryption goes from UTF-8
 * bytes through the cipher to Base64, and decryption runs the same steps in reverse.
 */
package psi.bioreactor.core.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class SymmetricCrypt {
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final String ALGORITHM = "AES";
    private static final String KEY_ALG = "PBKDF2WithHmacSHA1";
    /**
     * Key length in bits: 128 bits gives a 16-byte AES key.
     */
    private static final int KEY_LEN = 128;
    private static final byte[] SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static String decryptText(String encrypted, String pwd) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {

        // Turns the Base64 text back into the raw cipher bytes that encryptText produced.
        byte[] dataToDecrypt = DatatypeConverter.parseBase64Binary(encrypted);

        SecretKey keySpec = createKey(pwd, KEY_LEN);
        // The bare algorithm name leaves mode and padding to the provider's default, and
        // encryptText uses the same name, so the two sides agree.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // A wrong password or altered ciphertext surfaces here as an exception, typically
        // BadPaddingException, rather than as wrong text.
        byte[] decryptedData = cipher.doFinal(dataToDecrypt);
        return new String(decryptedData, CHARSET);
    }

    public static String encryptText(String plain, String pwd) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        byte[] dataToEncrypt = plain.getBytes(CHARSET);

        SecretKey keySpec = createKey(pwd, KEY_LEN);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encryptedData = cipher.doFinal(dataToEncrypt);
        return DatatypeConverter.printBase64Binary(encryptedData);
    }

    private static SecretKey createKey(String pwd, int keySize) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALG);
        // Uses 65536 iterations, keySize bits and the constant SALT, so the same password always
        // yields the same key bytes; that is what lets decryptText rebuild the key encryptText
        // used.
        KeySpec spec = new PBEKeySpec(pwd.toCharArray(), SALT, 65536, keySize);
        SecretKey tmp = factory.generateSecret(spec);
        // The factory's key carries the PBKDF2 algorithm name, so its raw bytes are rewrapped as
        // an AES key that Cipher.init accepts.
        return new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
    }
}
