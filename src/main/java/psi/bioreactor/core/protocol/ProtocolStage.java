/*
 * Holds the alternative phase types one accessory offers during a protocol stage, keyed by phase
 * key in insertion order, with one key marking the current phase and a duration in seconds. The
 * accessory constructor gathers phase types from the accessory and from plugins, then filters them
 * by licensed features. deserialize rebuilds the map from either of two stored layouts, and
 * serialize writes only the newer layout. getValue, effectiveMin and effectiveMax all delegate to
 * whichever phase currentKey selects, so that key must name an entry in the map for them to yield
 * a result.
 */
package psi.bioreactor.core.protocol;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.LicenseManagerBase;
import psi.bioreactor.core.plugin.Plugin;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.scripting.protocol.IStage;

/**
 * Un palier est support  de 2 types de phase concurrentes:
 * <ul>
 * <li>la description du profil de cultures (constante, croissante, d'crescente)
 * <li>la description du mode de fonctionnement automatique (capteur seulement)
 * </ul>
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = ProtocolStage.JAXB_NAME)
public class ProtocolStage implements IStage
	{
	/** Class level logger. */
	private static final Logger logger = Logger.getLogger(ProtocolStage.class.getName());

	/**
	 * Root element name used when the stage is bound through JAXB.
	 */
	public static final String JAXB_NAME = "stage";
	/** Temps par palier par defaut: 12 heures. */
	public static final int DEFAULT_STAGE_TIME = 12 * 3600;


	// **** Champs qui sont persistants **** //
	@XmlAttribute(name="duration")
	private int durationSec;

	/**
	 * Key of the selected phase; it can name a key absent from phaseTypes (for example when read
	 * from data), and then getCurrentPhaseType returns null.
	 */
	private String currentKey = null;
	/**
	 * Keyed by each phase's getKey(); a repeated key replaces the earlier phase but keeps its
	 * original position, so iteration order stays the order of first insertion.
	 */
	private LinkedHashMap<String,AbstractPhase<?>> phaseTypes;


	/**
	 * JAXB constructor: empty map, no current phase, duration 0.
	 */
	public ProtocolStage()
		{
		phaseTypes = new LinkedHashMap<>(5);
		}

	public ProtocolStage(IAccessory acc, boolean allowConfig) throws EmptyProtocolException
		{
		// Accessory-supplied types come first and plugin types are appended after them, which
		// decides the default current phase and the iteration order.
		AbstractPhase<?>[] phaseTypesA = acc.supportedPhaseTypes();
		AbstractPhase<?>[] phaseTypesP = phasesFromPlugin(acc);
		if(phaseTypesP != null)
			phaseTypesA = (phaseTypesA == null) ? phaseTypesP : concatArrays(phaseTypesA, phaseTypesP);
		if(phaseTypesA != null && phaseTypesA.length > 0)
			{
			phaseTypes = new LinkedHashMap<>(phaseTypesA.length);
			LicenseManagerBase licenseMgr = LicenseManagerBase.getInstance();
			// With no license manager every feature counts as available.
			boolean withScripting = (licenseMgr == null) ? true : licenseMgr.hasFeature(Feature.PROTO_SCRIPTING);
			// Config phases are allowed when allowConfig is set, when there is no license manager,
			// when the accessory is not a simple sensor, or when the action-period feature is
			// licensed.
			boolean withConfig = allowConfig || (licenseMgr == null) ? true : ((!acc.isSimpleSensor()) || licenseMgr.hasFeature(Feature.PROTO_ACTION_PERIODS));
			for(AbstractPhase<?> phType : phaseTypesA)
				{
				boolean add = true;
				if(!withScripting || !withConfig)
					{
					// A phase that is both scripting and config is dropped if either permission is
					// missing.
					if(!withScripting && phType.isScripting() || !withConfig && phType.isConfig())
						add = false;
					}
				if(add)
					{
					// The first phase that survives filtering becomes current; for types keyed a,
					// b, c where a is filtered out, the current key is b.
					if(phaseTypes.isEmpty())
						currentKey = phType.getKey();
					phaseTypes.put(phType.getKey(), phType);
					}
				}
			}
		// Thrown both when no source offered any type and when every offered type was filtered
		// out.
		if(phaseTypes == null || phaseTypes.isEmpty())
			throw new EmptyProtocolException("No phase types available: " + acc.getKey());
		}

	/**
	 * Queries the {@link PluginManager} for additional phase types for a given accessory.
	 *
	 * @param acc accessory to be checked for compatibility
	 * @return array of phases that are compatible, or <code>null</code>
	 */
	private AbstractPhase<?>[] phasesFromPlugin(IAccessory acc)
		{
		// Returns null for a null accessory or a missing plugin manager.
		PluginManager<?> manager = PluginManager.getInstance();
		AbstractPhase<?>[] ret = null;
		if(manager != null && acc != null)
			{
			// Arrays from all plugins are joined in plugin order.
			for(Plugin plugin : manager.plugins())
				{
				try
					{
					AbstractPhase<?>[] phases = plugin.createAccessoryPhaseTypes(acc);
					if(phases != null)
						{
						if(ret == null)
							ret = phases;
						else
							ret = concatArrays(ret, phases);
						}
					}
				catch(Exception | NoClassDefFoundError ex)
					{
					// A failing plugin, including one that hits a missing class, is logged and
					// skipped so that the remaining plugins still contribute.
					logger.severe("Exception in " + plugin.getName() + ".createAccessoryPhaseTypes(" + acc.getKey() + "): " + ex);
					}
				}
			}
		// null, not an empty array, when no plugin returned phases; the caller tests for null.
		return ret;
		}

	/**
	 * Returns a new array holding a's items followed by b's; neither argument may be null.
	 */
	private AbstractPhase<?>[] concatArrays(AbstractPhase<?>[] a, AbstractPhase<?>[] b)
		{
		int aLen = a.length;
		int bLen = b.length;
		AbstractPhase<?>[] c= new AbstractPhase<?>[aLen+bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
		}


	@Override
	public void deserialize(ParBase par)
		{
		durationSec = par.get("duration").getInt();
		// Clears prior state so the existing map instance is reused rather than merged into.
		currentKey = null;
		if(phaseTypes == null)
			phaseTypes = new LinkedHashMap<>();
		else
			phaseTypes.clear();
		// The presence of "current-key" selects between the newer map layout and the older indexed
		// array layout.
		ParBase curKeyObj = par.get("current-key");
		if(curKeyObj == null || curKeyObj.isNull())
			{
			// OLD VERSION
			int currIndex = par.get("current").getInt();
			ParBase phsObj = par.get("phase-types");
			if(phsObj != null)
				{
				ParBase[] arrObj = phsObj.getArray();
				int count = 0;
				for(ParBase arrItem : arrObj)
					{
					// Each old-layout item is a pair: the phase key at index 0 and its data at
					// index 1.
					String key = arrItem.getItem(0).getString();
					AbstractPhase<?> phType;
					try
						{
						// An unknown key or failed phase data is replaced by an InvalidPhase
						// carrying the same key, so the entry and its position survive.
						phType = createPhaseType(key);
						phType.deserialize(arrItem.getItem(1));
						}
					catch(Exception ex)
						{
						logger.log(Level.SEVERE, "Unsupported phase type: " + key + ": " + ex);
						phType = new InvalidPhase(key);
						}
					// The first entry is the fallback current key, and an index match then
					// overrides it; with current = 2 and three items, the third key is selected,
					// while an out-of-range index leaves the first.
					if(phaseTypes.isEmpty() && currentKey == null)
						currentKey = key;
					phaseTypes.put(phType.getKey(), phType);
					if(count == currIndex)
						currentKey = key;
					++count;
					}
				}
			}
		else
			{
			// NEW VERSION
			currentKey = curKeyObj.getString();
			ParBase phsObj = par.get("phase-map");
			if(phsObj != null)
				{
				// Phases are created in the order the stored map reports its keys, which becomes
				// the stage's iteration order.
				for(String key : phsObj.getKeys())
					{
					AbstractPhase<?> phType;
					try
						{
						phType = createPhaseType(key);
						phType.deserialize(phsObj.get(key));
						}
					catch(Exception ex)
						{
						logger.log(Level.SEVERE, "Unsupported phase type: " + key + ": " + ex);
						phType = new InvalidPhase(key);
						}
					// The first key is used only when the stored current-key string itself gave
					// null.
					if(phaseTypes.isEmpty() && currentKey == null)
						currentKey = key;
					phaseTypes.put(phType.getKey(), phType);
					}
				}
			else
				{
				phsObj = par.get("phase-current");
				}
			}
		}

	@Override
	public ParBase serialize()
		{
		ParMap.Builder bld = new ParMap.Builder();
		bld.put("duration", durationSec);
		// Always writes the newer layout, so a stage read in the old array form is saved back in
		// map form.
		bld.put("current-key", currentKey);
		bld.put("phase-map", phaseTypes);
		return (bld.getMap());
		}


	@Override
	public int getDuration()
		{ return (durationSec); }

	@Override
	public void setDuration(int durSec)
		{ durationSec = durSec; }

	@Override
	public Object getValue(ILiveExperiment expSys, IAccessory acc, int seconds) throws EmptyProtocolException
		{
		// Yields null when no current phase resolves; the stage duration is passed so a phase can
		// shape its value across the stage.
		AbstractPhase<?> phaseType = getCurrentPhaseType();
		if(phaseType != null)
			return (phaseType.getValue(expSys, acc, seconds, durationSec));
		return (null);
		}

	private AbstractPhase<?> createPhaseType(String phaseKey) throws Exception
		{
		// Each known key yields a fresh instance, and an unmatched key falls through to the
		// plugins.
		switch(phaseKey)
			{
			case "acc-config":
				return(new ActionPeriodPhase());

			case "off":
				return(new OffPhase());

			case "on":
				return(new OnPhase());

			case "auto":
				return(new AutoPhase());

			case "cont":
				return(new ConstantPhase());
			
			case "lin":
				return(new LinearPhase());

			case "sine":
				return(new SinePhase());

			case RangePhase.KEY:
				return(new RangePhase());

			case "named":
				return(new NamedPhase());

			case ScriptPhase.KEY:
				return(new ScriptPhase());

			case ScriptActionPeriodPhase.KEY:
				return(new ScriptActionPeriodPhase());

			case "invalid":
				return(new InvalidPhase("invalid"));

			default:
				AbstractPhase<?> phType = createPhaseTypeFromPlugin(phaseKey);
				if(phType != null)
					return(phType);
			}
		// Reached when no plugin knows the key; deserialize catches this and substitutes an
		// InvalidPhase.
		throw new IllegalArgumentException("Illegal phase: " + phaseKey);
		}

	private AbstractPhase<?> createPhaseTypeFromPlugin(String phaseKey)
		{
		if(phaseKey == null)
			return(null);
		PluginManager<? extends Plugin> mgr = (PluginManager<? extends Plugin>)PluginManager.getInstance();
		// The first plugin returning a non-null phase wins; plugin errors are logged and the next
		// plugin is tried.
		for(Plugin plugin : mgr.plugins())
			{
			try
				{
				AbstractPhase<?> phType = plugin.createPhaseType(phaseKey);
				if(phType == null)
					continue;
				return(phType);
				}
			catch(Exception | NoClassDefFoundError ex)
				{
				logger.severe("Error in " + plugin.getName() + ".createPhaseType(" + phaseKey + "): " + ex);
				}
			}
		return(null);
		}

	@Override
	public AbstractPhase<?> getCurrentPhaseType()
		{
		if(currentKey != null && phaseTypes != null)
			return(phaseTypes.get(currentKey));
		return(null);
		}

	@XmlElementRef
	public void setCurrentPhaseType(AbstractPhase<?> phase)
		{
		// An existing phase with the same key is replaced in place, a new key is appended at the
		// end, and in both cases the phase becomes current.
		phaseTypes.put(phase.getKey(), phase);	// replace in ordered list
		setCurrentKey(phase.getKey());
		}

	@Override
	public Collection<AbstractPhase<?>> phaseTypes()
		{ return(phaseTypes.values()); }

	/**
	 * Leaves currentKey untouched, so it may name a key no longer in the map; with duplicate keys
	 * in the list, the later phase wins.
	 */
	public void setPhaseTypes(List<AbstractPhase<?>> types)
		{
		if(phaseTypes != null)
			phaseTypes.clear();
		else
			phaseTypes = new LinkedHashMap<>(types.size());
		for(AbstractPhase<?> ph : types)
			phaseTypes.put(ph.getKey(), ph);
		}

	@Override
	public boolean isEmpty()
		{ return(phaseTypes == null || phaseTypes.isEmpty()); }

	@Override
	public String getCurrentKey()
		{ return (currentKey); }

	public void setCurrentKey(String key)
		{ currentKey = key; }

	@Override
	public void off()
		{
		// Selects the first OffPhase in insertion order; with none present, the current key stays
		// as it was.
		for(AbstractPhase<?> phType : phaseTypes.values())
			{
			if(phType instanceof OffPhase)
				{
				setCurrentKey(phType.getKey());
				break;
				}
			}
		}

	@Override
	public String toString()
		{
		AbstractPhase<?> phType = getCurrentPhaseType();
		// Shows the current phase key, or null when no current phase resolves.
		return(phType == null ? null : phType.getKey());
		}

	public void copyFrom(ProtocolStage sourceStage) throws InvalidProtocolException
		{
		// The duration is copied before matching, so it stays copied even when the throw below is
		// taken.
		durationSec = sourceStage.durationSec;
		AbstractPhase<?> sourceType = sourceStage.getCurrentPhaseType();
		for(AbstractPhase<?> type : phaseTypes.values())
			{
			// Matches this stage's phase by the source's current key, copies the source settings
			// into it, and selects it.
			if(type.getKey().equals(sourceType.getKey()))
				{
				type.copyFrom(sourceType);
				setCurrentKey(type.getKey());
                return;
				}
			}
        throw new InvalidProtocolException("imported phase type \""+sourceType.getKey()+"\" not matched.");
		}

	public double effectiveMin()
		{
		// Delegates to the current phase, so a current phase must resolve.
		return(getCurrentPhaseType().effectiveMin());
		}

	public double effectiveMax()
		{
		return(getCurrentPhaseType().effectiveMax());
		}
	
	}
