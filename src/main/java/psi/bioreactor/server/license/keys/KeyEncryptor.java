package psi.bioreactor.server.license.keys;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import psi.bioreactor.core.utils.SymmetricCrypt;

/**
 * Protects key files with a password based AES key, by core/utils/SymmetricCrypt. The maker's key
 * file password is not part of this tree: a placeholder stands in for it.
 */
public class KeyEncryptor {

    private static final String PASSWORD = "KEY_PASSWORD_PLACEHOLDER";

    /**
     * SymmetricCrypt derives the key on each use, so a missing algorithm shows there.
     */
    public KeyEncryptor() throws InvalidKeySpecException, NoSuchAlgorithmException {
    }

    /** Returns the Base64 of the encrypted text. */
    public String encrypt(String plain) throws GeneralSecurityException {
        return SymmetricCrypt.encryptText(plain, PASSWORD);
    }
}
