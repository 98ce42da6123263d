/*
 * Base for script controllers: subclasses implement run, and both groups and servers come from the
 * Server singleton, with servers always a one-element collection.
 */
package psi.bioreactor.server.scripting;

import java.util.Collection;
import java.util.Collections;

import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.server.Server;

public abstract class ServerController {

    public abstract void run();

    public final Collection<? extends IGroup> groups() {
        return Server.getInstance().groups();
    }

    public final Collection<? extends IServer> servers() {
        return Collections.singleton(Server.getInstance());
    }
}
