/*
 * Describes what one phase asks for at a moment: the phase key, whether it is a config phase, a
 * value and the time within its stage. build reuses the shared ON, OFF and OFF_CFG instances
 * wherever the details do not matter. EMPTY is a sentinel recognised by identity.
 */
package psi.bioreactor.core.protocol;

public class ProtoConfig {
	public final static ProtoConfig EMPTY = new ProtoConfig();
	public final static ProtoConfig OFF = new ProtoConfig(false, OffPhase.KEY, null, 0);
	public final static ProtoConfig ON = new ProtoConfig(false, OnPhase.KEY, 1, 0);
	public final static ProtoConfig OFF_CFG = new ProtoConfig(true, OffPhase.KEY, null, 0);

	private final boolean isConfigPhase;
	private final String phaseTypeKey;
	private final Object value;
	private int inStageTimeSec = -1;

	public static boolean isEmpty(ProtoConfig protoConfig) {
		// Identity check: only the EMPTY instance counts, not another config that happens to have
		// null fields.
		return protoConfig == EMPTY;
	}

	public static boolean isOn(ProtoConfig protoConfig) {
		return protoConfig != null && OnPhase.KEY.equals(protoConfig.getPhaseTypeKey());
	}

	public static boolean isOff(ProtoConfig protoConfig) {
		return protoConfig != null && OffPhase.KEY.equals(protoConfig.getPhaseTypeKey());
	}

	public static ProtoConfig build(boolean isConfigPhase, String phaseKey, Object value, int inStageTimeSec) {
		// The value is compared by identity with EMPTY itself, so passing EMPTY as the value
		// yields EMPTY.
		if (EMPTY == value)
			return EMPTY;
		else if (phaseKey != null)
			switch (phaseKey) {
				case OnPhase.KEY:
					// Example: build(false, "on", 5, 30) returns ON, whose value is 1 and time 0,
					// so 5 and 30 are dropped; a config On keeps both.
					if (isConfigPhase)
						return new ProtoConfig(true, phaseKey, value, inStageTimeSec);
					else
						return ON;
				case OffPhase.KEY:
					// Off ignores value and time in both variants.
					return isConfigPhase ? OFF_CFG : OFF;
			}
		return new ProtoConfig(isConfigPhase,phaseKey,value,inStageTimeSec);
	}

	private ProtoConfig() {
		this(false,null,null,-1);
	}

	public ProtoConfig(Object value) {
		this(false,null,value,-1);
	}

	public ProtoConfig(boolean isConfigPhase, String phaseKey, Object value, int inStageTimeSec) {
		this.isConfigPhase = isConfigPhase;
		this.phaseTypeKey = phaseKey;
		this.value = value;
		this.inStageTimeSec = inStageTimeSec;
	}

	public ProtoConfig(ProtoConfig configP, Object val) {
		this.isConfigPhase = configP.isConfigPhase;
		this.phaseTypeKey = configP.phaseTypeKey;
		this.value = val;
		this.inStageTimeSec = configP.inStageTimeSec;
	}

	public boolean isConfigPhase() {
		return isConfigPhase;
	}

	public String getPhaseTypeKey() {
		return phaseTypeKey;
	}

	public Object getValue() {
		return value;
	}

	public int getInStageTimeSec() {
		return inStageTimeSec;
	}
}
