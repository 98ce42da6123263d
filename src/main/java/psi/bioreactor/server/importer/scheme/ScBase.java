package psi.bioreactor.server.importer.scheme;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an old experiment file, read by the OldExperiment grammar. A list "(name item...)" is
 * a node named by its head with the items as children; an atom is a node without children whose
 * value is a String, a Number, a Boolean or null. A bare symbol is an atom named by its text,
 * which is also its value, so "(who pbr)" gives a node "who" whose first item is named "pbr".
 */
public class ScBase
{
    private final String name;
    private final Object value;
    private final List<ScBase> items = new ArrayList<>();

    public ScBase(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public void add(ScBase item)
    {
        items.add(item);
    }

    /** The first item, or null when there is none. */
    public ScBase first()
    {
        return items.isEmpty() ? null : items.get(0);
    }

    /** The first item with this name, or null when there is none. */
    public ScBase getByName(String itemName)
    {
        for(ScBase item : items)
        {
            if(itemName.equals(item.name))
                return item;
        }
        return null;
    }

    public List<ScBase> items()
    {
        return items;
    }

    @Override
    public String toString()
    {
        if(name == null && items.isEmpty())
            return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        if(items.isEmpty() && name.equals(value))
            return name;
        StringBuilder bld = new StringBuilder("(");
        if(name != null)
            bld.append(name);
        for(ScBase item : items)
        {
            if(bld.length() > 1)
                bld.append(' ');
            bld.append(item);
        }
        return bld.append(')').toString();
    }
}
