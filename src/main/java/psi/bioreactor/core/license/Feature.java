/*
 * Enumerates the licensable features, each with a display label and the list of license types that
 * include it. isIn checks a feature against either one license type or a list of feature names,
 * and deserializeStat turns a serialized name back into a constant. The file also fixes numeric
 * limits for use without those features.
 */
package psi.bioreactor.core.license;

import java.util.Arrays;
import java.util.List;

import psi.bioreactor.core.communication.packet.ParBase;

public enum Feature {

    UPGRADES("Online software and firmware upgrades", LTypes.ALL_BASIC),
    EMAILS("Email notifications", LTypes.ALL_ADVANCED),
    CALIBRATIONS("Accessory calibrations", LTypes.ALL_BASIC),
    COMMANDER("Allow to send low level device commands", LTypes.ALL_ADVANCED),

    PROTO_SCRIPTING("Scripting support in protocol", LTypes.ALL_ADVANCED),
    PROTO_ACTION_PERIODS("Individual measuring periods in protocol", LTypes.ALL_ADVANCED),
    PROTO_UPDATES("Change protocol of running experiment", LTypes.ALL_BASIC),
    PROTO_EXPORT("Export and import protocol cycles", LTypes.ALL_ADVANCED),

    EXP_GROUP_UNLIMIT("Unlimited count of running experiments", LTypes.PBR_BASIC),
    EXP_RAW("Recording of raw sensor data", LTypes.ALL_BASIC),
    EXP_EVENTS("Record custom/system experiment events", LTypes.ALL_BASIC),
    EXP_IMPORT_OLD("Import old experiments", LTypes.ALL_ADVANCED),
    EXP_EXPORT_EXCEL("Export experiment to MS Excel/LibreOffice", LTypes.ALL_BASIC),
    EXP_SCHEDULER("Scheduled experiments", LTypes.ALL_ADVANCED),
    EXP_FILTERING("Recorded experiments filtering", LTypes.ALL_BASIC),
    EXP_TIME("Unlimited experiment duration", LTypes.ALL_BASIC),
    EXP_ACC_NOTIFY("Monitor and notify accessory value range", LTypes.ALL_ADVANCED),
    EXP_REGRESS("Advanced regressions in experiment graph", LTypes.MC_BASIC),

    PLUG_TURBIDOSTAT("Turbidostat support in PBR/MC", LTypes.PBR_BASIC),
    PLUG_CHEMOSTAT("Chemostat support", LTypes.ALL_BASIC),
    PLUG_ADD_LIGHTS("Additional lights support", LTypes.ALL_BASIC),
    PLUG_PBR_041("Photobioreactor FMT 150 support", LTypes.PBR_BASIC),
    PLUG_GAS_ANALYSER("Gas Analyser support", LTypes.ALL_ADVANCED),
    PLUG_GAS_MIXER("Gas Mixer support", LTypes.ALL_ADVANCED),
    PLUG_MULTICULTIVATOR("MultiCultivator support", LTypes.MC_BASIC),
    PLUG_PBR_ND("Photobioreactor ND support", LTypes.PBR_BASIC),
    PLUG_METTLER_BALANCE("Mettler Balance support", LTypes.ALL_ADVANCED),
    PLUG_PERISTALTIC_PUMP("Standalone peristaltic pump support", LTypes.ALL_BASIC),
    PLUG_AOM("Algal Online Monitor support", LTypes.ALL_BASIC),

    /**
     * The trailing comma before the semicolon is legal Java and ends the constant list.
     */
    PLUG_EXTRA_PUMPS("Additional peristaltic pumps", LTypes.ALL_ADVANCED),;
    public static final int MAX_FREE_PUMPS = 3;
    public static final int MAX_FREE_GROUPS = 2;
    /**
     * 10 * 24 * 60 * 60 = 864000 seconds.
     */
    public static final int MAX_FREE_PLANNED_DURATIN_SEC = 10 * 24 * 60 * 60;//10 days

    /**
     * The arrays live in a nested class because enum constants are built before the enum's own
     * static fields are initialised, so Feature's static fields could not be referenced in the
     * constant arguments.
     */
    private static class LTypes {

        private static final LicenseType[] ALL_ADVANCED = {LicenseType.MC_ADVANCED, LicenseType.ADVANCED};
        /**
         * Covers all four paid types; NONE appears in no set, so a NONE license matches no feature
         * through isIn(LicenseType).
         */
        private static final LicenseType[] ALL_BASIC = {LicenseType.MC_BASIC, LicenseType.BASIC, LicenseType.MC_ADVANCED, LicenseType.ADVANCED};
        /**
         * Includes BASIC but not MC_BASIC, while MC_BASIC below includes MC_BASIC but not BASIC;
         * both advanced types appear in every set.
         */
        private static final LicenseType[] PBR_BASIC = {LicenseType.BASIC, LicenseType.MC_ADVANCED, LicenseType.ADVANCED};
        private static final LicenseType[] MC_BASIC = {LicenseType.MC_BASIC, LicenseType.MC_ADVANCED, LicenseType.ADVANCED};
    }

    private final String label;
    public final List<LicenseType> types;

    private Feature(String label, LicenseType... types) {
        this.label = label;
        // Arrays.asList returns a fixed-size view over the given LTypes array, so constants passed
        // the same array share its backing storage.
        this.types = Arrays.asList(types);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * valueOf matches the exact constant name and throws IllegalArgumentException for an unknown
     * one; LicenseManagerBase.deserialize catches this, logs it and skips that entry.
     */
    public static Feature deserializeStat(ParBase par) {
        String nameP = par.getString();
        return Feature.valueOf(nameP);
    }

    public boolean isIn(LicenseType licType) {
        return types.contains(licType);
    }

    /**
     * A null or empty list gives false; the match is against name(), for example "EMAILS", not the
     * label that toString returns.
     */
    public boolean isIn(List<String> fNames) {
        return fNames != null && !fNames.isEmpty() && fNames.contains(name());
    }
}
