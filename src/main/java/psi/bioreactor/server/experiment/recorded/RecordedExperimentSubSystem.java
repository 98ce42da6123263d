/*
 * A recorded experiment kept as a subsystem under a parent packet handler; deleting it removes it
 * from the database through the inherited deleteFromDb and passes any SQLException to the caller.
 */
package psi.bioreactor.server.experiment.recorded;

import java.sql.SQLException;

import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.experiment.ExperimentSubSystemCommon;
import psi.bioreactor.server.scripting.IRecordedExperiment;

public class RecordedExperimentSubSystem
		extends ExperimentSubSystemCommon
		implements IRecordedExperiment {

	public RecordedExperimentSubSystem(int id, PacketHandler parentHandler) {
		super(id, parentHandler);
	}

	@Override
	public void delete() throws SQLException {
		deleteFromDb();
	}
}
