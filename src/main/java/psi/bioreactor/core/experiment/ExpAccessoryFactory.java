/*
 * Supplies ExpAccessory objects through one static instance; until that field is set, getInstance
 * returns null and createJaxbAccessory throws NullPointerException.
 */
package psi.bioreactor.core.experiment;

public abstract class ExpAccessoryFactory
{
    protected static ExpAccessoryFactory instance;

    public static ExpAccessoryFactory getInstance()
    {
        return instance;
    }
    
    public static ExpAccessory createJaxbAccessory()
    {
        return instance.createAccessory();
    }

    public abstract ExpAccessory createAccessory(String fullKey);
    
    public abstract ExpAccessory createAccessory();
}
