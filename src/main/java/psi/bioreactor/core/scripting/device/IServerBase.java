package psi.bioreactor.core.scripting.device;

import java.util.logging.Level;

import psi.bioreactor.core.scripting.IAccessible;
import psi.bioreactor.core.scripting.IIdentificable;

public interface IServerBase extends IAccessible, IIdentificable {

    String getInfo();

    boolean isConnected();

    /**
     * Level is the java.util.logging severity of the reported error.
     */
    void fireErrorMessage(String title, String err, Level lvl);

    /**
     * Groups can be looked up by key, by name or by experiment id. Only getGroupByExpId documents
     * a null result.
     */
    IGroup getGroup(String groupKey);

    IGroup getGroupByName(String name);

    /**
     * Gets group by live experiment local index.
     *
     * @param expId live experiment local id
     *
     * @return group if such group exists or {@code null} in case when
     * there's no group for specified live experiment index.
     */
    IGroup getGroupByExpId(int expId);
}
