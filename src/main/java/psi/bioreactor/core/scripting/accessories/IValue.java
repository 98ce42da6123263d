package psi.bioreactor.core.scripting.accessories;

/**
 * Repeats several IAccessory signatures without extending IAccessory.
 */
public interface IValue extends IMinMax {

    double getValue();

    double getValuePerc();

    /**
     * @return NULL if unit not set - e.g. artificial accessories
     */
    String getUnit();

    /**
     * @return Preferred user unit
     */
    String getUserUnit();

    /**
     * Redeclared from IMinMax, with the same signature.
     */
    @Override
    double getMax();

    @Override
    double getMin();
}
