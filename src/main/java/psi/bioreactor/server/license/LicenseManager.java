/*
 * Loads the server license at startup. The license file in the working directory is verified by
 * LicenseValidator with an RSA KeyProvider, checked against the server's MAC address and turned
 * into the license type, features, expiry and customer info kept by LicenseManagerBase. A failure
 * anywhere in that chain becomes a ModuleException, while a missing file is only logged. startup
 * publishes this object as the shared instance and shutdown clears it.
 */
package psi.bioreactor.server.license;

import java.io.File;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import psi.bioreactor.core.common.CustomerInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.LicenseManagerBase;
import psi.bioreactor.core.license.LicenseType;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.server.license.keys.KeyEncryptor;
import psi.bioreactor.server.license.keys.KeyProvider;

/**
 * The server's license. Without a license file the server runs as LicenseType.NONE with no
 * feature. A license file must verify against the public key resource and name this server's MAC
 * address, else startup fails. Its properties: feature.set (the license type), mac, valid.to
 * (yyyy-MM-dd, absent for no expiry), features (extra feature names, comma separated) and the
 * customer.* entries of CustomerInfo.
 */
public class LicenseManager extends LicenseManagerBase {

    private static final Logger logger = Logger.getLogger(LicenseManager.class.getName());
    public static final String LICENSE_FILE = "bioreactor-server.license";
    private static final String PUBLIC_KEY_RES = "/psi/bioreactor/server/license/keys/public.key";

    public LicenseManager(String mac) {
        super(mac);
    }

    @Override
    public void startup() throws ModuleException {
        // The name is relative, so the file is looked up in the working directory of the process.
        File file = new File(LICENSE_FILE);
        if (file.exists()) {
            try {
                KeyProvider keyProvider = KeyProvider.getInstance(new KeyEncryptor(), KeyProvider.defaultAlgorithm());
                apply(new LicenseValidator(keyProvider).verifyLicenseWithKeyResource(PUBLIC_KEY_RES, file));
            } catch (LicenseException | GeneralSecurityException | ParseException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown feature.set name in apply or from
                // an unsupported algorithm in KeyProvider.getInstance.
                throw new ModuleException("Invalid license file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            }
        } else {
            logger.info("No license file " + file.getAbsolutePath() + ": license " + licType);
        }
        // Set only after the license has been applied, because an invalid file throws before this
        // line.
        instance = this;
    }

    private void apply(Properties props) throws LicenseException, ParseException {
        // The comparison ignores case, so upper and lower case hex both match; a missing mac
        // property becomes empty and fails against any non-empty address.
        if (!props.getProperty("mac", "").equalsIgnoreCase(serverMacAddr)) {
            throw new LicenseException("License is for another server: " + props.getProperty("mac"));
        }
        LicenseType type = LicenseType.valueOf(props.getProperty("feature.set", ""));
        // Splits on commas and the spaces around them, so "a, b" gives [a, b]; an absent property
        // gives a list holding one empty string.
        List<String> extra = Arrays.asList(props.getProperty("features", "").split("\\s*,\\s*"));
        // A feature is granted when the license type includes it or the extra list names it.
        for (Feature f : Feature.values()) {
            if (f.isIn(type) || f.isIn(extra)) {
                features.add(f);
            }
        }
        String to = props.getProperty("valid.to");
        validTo = to == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(to);
        customerInfo.company = props.getProperty(CustomerInfo.PROP_COMPANY, "");
        customerInfo.email = props.getProperty(CustomerInfo.PROP_EMAIL, "");
        customerInfo.contact = props.getProperty(CustomerInfo.PROP_CONTACT, "");
        // The type is assigned last, after every check and the date parse have passed.
        licType = type;
        logger.info("License " + licType + " for " + customerInfo.company);
    }

    @Override
    public void shutdown() {
        instance = null;
    }
}
