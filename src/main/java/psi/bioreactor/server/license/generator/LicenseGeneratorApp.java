/*
 * Command-line tool that parses flags into static fields, then runs exactly one action, chosen in
 * this priority: key generation, license creation, then verification. Generation, and creation
 * with type BASIC or ADVANCED, first pass a password gate comparing the MD5 digest of -pwd with a
 * stored Base64 digest. A failed gate aborts generation, but creation continues with the type
 * downgraded to NONE. Every action shares the same setup chain: defaulting the algorithm, building
 * a KeyEncryptor, then a KeyProvider. The static create method reuses that chain for callers that
 * pass properties directly, reading the same static algorithm field.
 */
package psi.bioreactor.server.license.generator;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import psi.bioreactor.core.license.LicenseType;
import psi.bioreactor.server.license.LicenseException;
import psi.bioreactor.server.license.LicenseValidator;
import psi.bioreactor.server.license.keys.KeyEncryptor;
import psi.bioreactor.server.license.keys.KeyProvider;

public class LicenseGeneratorApp {

    private static final Logger logger = Logger.getLogger(LicenseGeneratorApp.class.getName());
    private final static String PWD = "";
    /**
     * Base64 MD5 digest that verifyPwd compares against; it must be produced by createPwdHash so
     * the encodings match.
     */
    private final static String PWD_HASH = "KDR6fE2lPYWN4yfiW2C4dg==";

    // actions
    private static final String OPTION_GENERATE = "-generate";
    private static final String OPTION_CREATE = "-create";
    private static final String OPTION_VERIFY = "-verify";

    // parameters
    private static final String PARAM_PLAIN = "-plain";
    private static final String PARAM_SIGNED = "-signed";
    private static final String PARAM_PUBLIC = "-public";
    private static final String PARAM_PRIVATE = "-private";
    private static final String PARAM_ALG = "-alg";
    private static final String PARAM_LIC_PWD = "-pwd";
    private static final String PARAM_LIC_TYPE = "-type";

    /**
     * Printed when there are no arguments or when -help is given, which ends the run.
     */
    private final static String usageString
            = "Usage: java -cp bioreactor-server.jar "
            + "psi.bioreactor.server.license.generator.LicenseGeneratorApp <action> [parameters]\n"
            + "Actions:\n"
            + "  -generate                    Generate new public/private key pair.\n"
            + "  -create                      Sign a plain file and write the "
            + "result to the signed file.\n"
            + "  -verify                      Verifies a signed file based on "
            + "the public key.\n"
            + "Parameters:\n"
            + "  -public <public_key_file>    Public key file to generate.\n"
            + "  -private <private_key_file>  Private key file to generate.\n"
            + "  -plain <plain_file>          The plain file to sign, it "
            + "should be a java properties file.\n"
            + "  -signed <signed_file>        The signed license file. It is "
            + "the output file of the -create " + "and the input of the "
            + "-verify.\n"
            + "  -alg <RSA|DSA>               Algorithm for keys.\n"
            + "  -type <BASIC|ADVANCED>       Generated license type.\n"
            + "  -pwd <pwd>                   Password to enable advanced "
            + "license generation.";

    /**
     * Several flags may be set at once; main acts on generate first, then create, then verify,
     * returning after the first.
     */
    private static boolean isGenerateKeys, isCreate, isVerify;
    private static String publicKeyFile;
    private static String privateKeyFile;
    /**
     * Used as the output of -create and the input of -verify when -signed is absent.
     */
    private static String signedFile = "bioreactor-server.license";
    private static String plainFile;
    private static String alg;
    /**
     * Stays null unless -type is given; the create path replaces null with NONE.
     */
    private static LicenseType licType;

    /**
     * Returns false for null; if MD5 is unavailable the hash stays null and the equals check
     * fails, so the gate denies access.
     */
    private static boolean verifyPwd(String pwd) {
        if (pwd == null) {
            return false;
        }
        String hash = null;
        try {
            hash = createPwdHash(pwd);
        } catch (NoSuchAlgorithmException ex) {
        }
        return PWD_HASH.equals(hash);
    }

    private static String createPwdHash(String pwdToHash) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so a non-ASCII password can hash differently
        // on different platforms.
        md.update(pwdToHash.getBytes());

        byte[] bytes = md.digest();
        // A 16-byte MD5 digest becomes a 24-character Base64 string ending in "==", the same form
        // as PWD_HASH.
        return DatatypeConverter.printBase64Binary(bytes);
    }

    public static void main(String[] args) {

        // prints the hash of PWD when one is set
        if (!PWD.isEmpty()) {
            try {
                String hash = createPwdHash(PWD);
                System.out.println(hash);

            } catch (NoSuchAlgorithmException ex) {
                logger.severe(ex.toString());
            }
        }

        String licPwd = null;

        try {

            if (args.length == 0) {
                System.out.println(usageString);
                return;
            }

            // loop to populate application options
            for (int i = 0; i < args.length; i++) {
                // Value-taking parameters consume the next argument through ++i; if the value is
                // missing at the end, the field keeps its previous value, so "-create -signed"
                // still writes bioreactor-server.license.
                String arg = args[i];
                if (arg.equals("-help")) {
                    System.out.println(usageString);
                    return;

                } else if (arg.equals(OPTION_GENERATE)) {
                    isGenerateKeys = true;

                } else if (arg.equals(OPTION_CREATE)) {
                    isCreate = true;

                } else if (arg.equals(OPTION_VERIFY)) {
                    isVerify = true;

                } else if (arg.equals(PARAM_PLAIN)) {
                    if (i + 1 < args.length) {
                        plainFile = args[++i];
                    }
                } else if (arg.equals(PARAM_SIGNED)) {
                    if (i + 1 < args.length) {
                        signedFile = args[++i];
                    }
                } else if (arg.equals(PARAM_PUBLIC)) {
                    if (i + 1 < args.length) {
                        publicKeyFile = args[++i];
                    }

                } else if (arg.equals(PARAM_PRIVATE)) {
                    if (i + 1 < args.length) {
                        privateKeyFile = args[++i];
                    }

                } else if (arg.equals(PARAM_ALG)) {
                    if (i + 1 < args.length) {
                        alg = args[++i];
                    }

                } else if (arg.equals(PARAM_LIC_PWD)) {
                    if (i + 1 < args.length) {
                        licPwd = args[++i];
                    }
                } else if (arg.equals(PARAM_LIC_TYPE)) {
                    if (i + 1 < args.length) {
                        // The name must exactly match a LicenseType constant such as BASIC, or
                        // valueOf throws IllegalArgumentException, which the LicenseException
                        // handler below does not catch.
                        licType = LicenseType.valueOf(args[++i]);
                    }

                } else if (arg.startsWith("-")) {
                    // Parsing continues after logging, and stray arguments without a leading dash
                    // are ignored.
                    logger.severe("Invalid option " + arg);
                }
            }

            if (!isGenerateKeys && !isCreate && !isVerify) {
                logger.info("Invalid option - Choose -create, -verify or -generate");
                return;
            }

            // A create with no type, or with type NONE, matches neither flag and skips the
            // password gate.
            boolean isCreateAdvanced = isCreate && licType == LicenseType.ADVANCED;
            boolean isCreateBasic = isCreate && licType == LicenseType.BASIC;

            if (isGenerateKeys || isCreateAdvanced || isCreateBasic) {
                if (!verifyPwd(licPwd)) {
                    logger.severe("Bad license generator password specified");

                    // Generation stops outright, while creation falls through with the license
                    // type forced to NONE.
                    if (isGenerateKeys) {
                        return;
                    }
                    licType = LicenseType.NONE;
                }
            }

            // Must run before createProvider, which reads the static alg field.
            initAlgorithm();

            KeyEncryptor encryptor = createEncryptor();
            if (encryptor == null) {
                return;
            }

            // Each failed setup step has already logged its reason, so main just returns.
            KeyProvider keyProvider = createProvider(encryptor);
            if (keyProvider == null) {
                return;
            }

            if (isGenerateKeys) {
                LicenseCreator creator = new LicenseCreator(keyProvider);
                creator.generateKeys(publicKeyFile, privateKeyFile);
                logger.info("Keys were created successfully");
                return;
            }

            // The same path serves as the -create output and the -verify input.
            File sigFile = new File(signedFile);

            if (isCreate) {
                Map<String, String> props = new HashMap<>();
                if (licType == null) {
                    licType = LicenseType.NONE;
                }
                // Puts the type into the signed body; for example "-create -type BASIC" with a
                // correct password yields "feature.set=BASIC", and with a wrong one
                // "feature.set=NONE".
                props.put("feature.set", licType.toString());
                LicenseCreator creator = new LicenseCreator(keyProvider, plainFile, props);
                // licPwd does double duty: it opens the gate and also decrypts the bundled
                // private-key resource.
                creator.createLicense("/psi/bioreactor/server/license/keys/private.key.crypt", sigFile, licPwd);
                logger.info("License was created successfully");
                return;
            }

            if (isVerify) {
                LicenseValidator validator = new LicenseValidator(keyProvider);
                // Checks against the bundled public key resource, not the file named by -public.
                validator.verifyLicenseWithKeyResource("/psi/bioreactor/server/license/keys/public.key", sigFile);
                logger.info("License is valid");
            }

        } catch (LicenseException ex) {
            // Only LicenseException is handled here; other runtime exceptions leave main uncaught.
            logger.severe("License error: " + ex.getMessage());
        }
    }

    /**
     * Fills alg only when it is null, so a value set by an earlier call or by -alg is kept.
     */
    private static void initAlgorithm() {
        if (alg == null) {
            alg = KeyProvider.defaultAlgorithm();

            logger.info("No algorithm specified, defaulting to " + alg + " keys");
        }
    }

    /**
     * Turns constructor failures into a logged message and a null return, so main can stop
     * cleanly.
     */
    private static KeyEncryptor createEncryptor() {
        try {
            KeyEncryptor encryptor = new KeyEncryptor();
            return encryptor;

        } catch (InvalidKeySpecException ex) {
            logger.severe("Exception creating encryptor: " + ex.getMessage());
            return null;

        } catch (NoSuchAlgorithmException ex) {
            logger.severe("Exception creating encryptor: " + ex.getMessage());
            return null;
        }
    }

    private static KeyProvider createProvider(KeyEncryptor encryptor) {
        try {
            // An IllegalArgumentException from getInstance, such as for an unrecognized -alg
            // value, is logged and yields null.
            KeyProvider keyProvider = KeyProvider.getInstance(encryptor, alg);
            return keyProvider;

        } catch (IllegalArgumentException ex) {
            logger.severe("Invalid key algorithm " + alg);
            return null;
        }
    }

    /**
     * Programmatic creation with no password gate and no source file: props alone form the license
     * body, and licensePwd is used only to decrypt the private key.
     */
    public static void create(Map<String, String> props, File sigFile, String licensePwd) throws LicenseException {
        initAlgorithm();
        
        KeyEncryptor encryptor = createEncryptor();
        KeyProvider keyProvider = createProvider(encryptor);
        
        LicenseCreator creator = new LicenseCreator(keyProvider, null, props);
        creator.createLicense("/psi/bioreactor/server/license/keys/private.key.crypt", sigFile, licensePwd);
        logger.info("License was created successfully");
    }    
}
