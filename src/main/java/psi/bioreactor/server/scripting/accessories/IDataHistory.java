package psi.bioreactor.server.scripting.accessories;

import psi.bioreactor.core.regression.ETrendFunction;
import psi.bioreactor.server.license.LicenseException;

public interface IDataHistory {

	void setCapacity(int capacity);

	int getCapacity();

	void ensureCapacity(int minCap);

	double[] regression(ETrendFunction trend) throws LicenseException;

	double[] regression(ETrendFunction trend, int interval) throws LicenseException;

	double average();	// mean value

	double average(int interval);	// mean value from this interval

	double average(int interval, double weightCoef);	// weighted mean value for interval

	double averageOnInterval(int minMeasurePoints, int maxMeasurePoints, double leftConfidence);	//weighted mean value between two points

	double getAverage();	//default avg for protocols 

	double getValue(int index);

	int getCount();

	void clear();

	void setDefaultWeightCoef(double defaultWeightCoef);
	
	double getDefaultWeightCoef();
}
