package psi.bioreactor.server.accessories;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.LicenseManagerBase;
import psi.bioreactor.core.regression.ETrendFunction;
import psi.bioreactor.core.regression.Regression;
import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.server.license.LicenseException;
import psi.bioreactor.server.scripting.accessories.IDataHistory;

/**
 * Internal class for data history buffer.
 */
class AccDataHistory implements IDataHistory, RegressionDataProvider
{
	public static class DataPoint
	{
		// The point stored value
		private double	val;
		// The time the value was obtained
		private int		timeTenths;

		DataPoint(double val, int timeTenths)
		{
			this.val = val;
			this.timeTenths = timeTenths;
		}

		public double getValue()
		{
			return val;
		}

		/**
		 * Point time in 0.1 seconds.
		 * 
		 * @return time since start of experiment in 0.1 second.
		 */
		public int getTimeTenths()
		{
			return timeTenths;
		}

		/**
		 * Point time in seconds
		 * 
		 * @return time since start of experiment in seconds.
		 */
		public int getTimeSec()
		{
			// Rounds to seconds, going up from 0.7 s: 1237 tenths gives 124, 1236 gives 123.
			return (timeTenths + 3) / 10;
		}

		/**
		 * Point time in hours
		 * 
		 * @return time since start of experiment in hours.
		 */
		public double getTimeHrs()
		{
			// One hour is 36000 tenths.
			return timeTenths / 36000.0;
		}

		@Override
		public String toString()
		{
			return getTimeSec() + "," + val;
		}
	}

	// Number of values to average maximum
	private int							capacity;
	// Last used position in values
	private int							lastIdx;
	// The values to average
	private List<DataPoint>				values;
	/**
	 * Running unweighted mean of the buffer, NaN while empty.
	 */
	private double						lastAvg;
	// Coefficient for the exponential averaging.
	private double						weightCoef	= 1.0;

	AccDataHistory(int capacity, double weightCoef)
	{
		this.capacity = capacity;
		this.weightCoef = weightCoef;
		// -1 marks an empty buffer.
		lastIdx = -1;
		lastAvg = Double.NaN;
	}

	public synchronized void put(double value, int timeTenths)
	{
		// A capacity of 0 discards every value.
		if (capacity == 0)
			return;
		if (values == null)
			this.values = new ArrayList<DataPoint>(capacity);
		if (Double.isNaN(lastAvg))
			lastAvg = value;
		DataPoint couple = new DataPoint(value, timeTenths);
		// While filling, the list grows and lastIdx is the newest entry. Once full, it is a ring
		// where lastIdx is the newest and lastIdx + 1 the oldest.
		if (getCount() < capacity)
		{
			values.add(couple);
			lastIdx = getCount() - 1;
			if (lastIdx == 0)
				lastAvg = value;
			else
				lastAvg = average();
		}
		else
		{
			// The buffer is full, overwrite the oldest value
			lastIdx = (lastIdx + 1) % this.capacity;
			DataPoint prev = this.values.get(lastIdx);
			// Swaps the overwritten value into the mean, e.g. 4 points, mean 10, 6 replaced by 14:
			// 10 + 8 / 4 = 12.
			lastAvg = lastAvg + (value - prev.val) / getCount();
			this.values.set(lastIdx, couple);
		}
	}

	/**
	 * Calculates the average of all data points in buffer.
	 * 
	 * @return The calculated average
	 */
	@Override
	public synchronized double average()
	{
		return average(getCount());
	}

	/**
	 * Calculates the average of a given number of the last data points in
	 * buffer. If there are less data points in buffer then the given number,
	 * then all data points are used.
	 * 
	 * @param n
	 *            Number of data points to use from the last ones.
	 * @return The calculated average
	 */
	@Override
	public synchronized double average(int n)
	{
		return average(n, 1);
	}

	@Override
	public synchronized double average(int n, double weightCoefP)
	{
		// NaN selects the default coefficient.
		if (Double.isNaN(weightCoefP))
			weightCoefP = weightCoef;
		if (weightCoefP <= 0 || weightCoefP > 1)
			throw new IllegalArgumentException("Invalid weight coefficient.");
		if (getCount() == 0)
			throw new IllegalArgumentException("No values in history.");
		if (n <= 0)
			throw new IllegalArgumentException("Number of values must be > 0.");
		double sum = 0.0;
		n = Math.min(n, getCount());
		// Get index of oldest value
		int lowerIdx = lastIdx - n;
		double mult = 1.0; // The multiplier
		double div = 0.0; // The divisor (sum of multipliers)
		// Iterate from last to oldest value
		for (int i = lastIdx; i > lowerIdx; i--)
		{
			// Adding capacity wraps negative indices back into the ring.
			int realIdx = (i + capacity) % capacity;
			double v = values.get(realIdx).val;
			if (Double.isNaN(v))
				break;
			sum += mult * v;
			div += mult;
			mult *= weightCoefP;
		}
		return sum / div;
	}

	/**
	 * Calculates the average of the data points in buffer for the given age
	 * interval.
	 * 
	 * @param timeNowSec
	 *            The current time in seconds.
	 * @param timeIntervalSec
	 *            The maximum age of the used data points in seconds.
	 * @param weightCoefP
	 *            The weight coefficient.
	 * @return The calculated average
	 */
	@Override
	public synchronized double averageOnInterval(int timeNowSec, int timeIntervalSec, double weightCoefP)
	{
		int n = 0;
		// Walks newest to oldest and stops at the first point older than the interval, so points
		// must be in time order. If even the newest is too old, n is 0 and average throws.
		for (int i = lastIdx; i > lastIdx - getCount(); i--)
		{
			int realIdx = (i + capacity) % capacity;
			int diffSec = timeNowSec - values.get(realIdx).getTimeSec();
			if (diffSec < 0)
				throw new IllegalArgumentException("History item time in future");
			else if (diffSec > timeIntervalSec)
				break;
			n++;
		}
		return average(n, weightCoefP);
	}

	@Override
	public synchronized double getAverage()
	{
		return lastAvg;
	}

	@Override
	public synchronized void clear()
	{
		if (values != null)
			values.clear();
		lastIdx = -1;
		lastAvg = Double.NaN;
	}

	@Override
	public synchronized int getCapacity()
	{
		return capacity;
	}

	@Override
	public synchronized void setCapacity(int newCapacity)
	{
		// Equal capacity returns before the negative check.
		if (this.capacity == newCapacity)
			return;
		if (newCapacity < 0)
			throw new IllegalArgumentException("Negative capacity: " + newCapacity);
		if (values != null)
		{
			List<DataPoint> v = new ArrayList<DataPoint>(newCapacity);
			// Shrinking keeps the newest newCapacity points and recomputes lastAvg from them.
			if (newCapacity < getCount())
			{
				// We need to shink buffer, set the new values at the last index
				if (lastIdx >= newCapacity - 1)
				{
					// The kept points do not wrap, e.g. capacity 5, lastIdx 3, new 2: subList(2,
					// 4) and lastIdx becomes 1.
					v.addAll(values.subList(lastIdx - newCapacity + 1, lastIdx + 1));
					lastIdx = newCapacity - 1;
				}
				else
				{
					// Get the valid elements wrapping around the last element
					// of the old buffer
					v.addAll(values.subList(0, lastIdx + 1));
					// The kept points wrap, e.g. capacity 5, lastIdx 0, new 3: [e0, e3, e4].
					// lastIdx stays 0 as the newest, and e3 is the oldest.
					v.addAll(values.subList(capacity - (newCapacity - 1 - lastIdx), capacity));
				}
				double sum = 0.0;
				for (DataPoint p : v)
					sum += p.val;
				lastAvg = sum / v.size();
			}
			else
			{
				// The new size will hold everything
				v.addAll(values.subList(lastIdx + 1, getCount()));
				v.addAll(values.subList(0, lastIdx + 1));
				lastIdx = getCount() - 1;
			}
			this.values = v;
		}
		// Capacity is updated even before any value exists.
		this.capacity = newCapacity;
	}

	@Override
	public synchronized void ensureCapacity(int newCapacity)
	{
		if (getCapacity() < newCapacity)
			setCapacity(newCapacity);
	}

	/**
	 * Gets the point with a given index in buffer. The points are indexed from
	 * last (index 0) to oldest (index getCount() -1)
	 * 
	 * @param idx
	 *            The index of the point, 0 is the last one.
	 * @return The data point.
	 */
	public DataPoint getPoint(int idx)
	{
		if (idx > getCount() - 1 || idx < 0)
			throw new ArrayIndexOutOfBoundsException(idx);
		// Index 0 is the newest point.
		int histIdx = lastIdx - idx;
		int realIdx = (histIdx + capacity) % capacity;
		return values.get(realIdx);
	}

	@Override
	public double getValue(int idx)
	{
		return getPoint(idx).val;
	}

	@Override
	public final int getCount()
	{
		return values == null ? 0 : this.values.size();
	}

	@Override
	public void setDefaultWeightCoef(double coef)
	{
		if (coef <= 0 || coef > 1)
			throw new IllegalArgumentException("Invalid weight coefficient");
		weightCoef = coef;
	}

	@Override
	public double getDefaultWeightCoef()
	{
		return weightCoef;
	}

	@Override
	public double[] regression(ETrendFunction func, int n) throws LicenseException
	{
		LicenseManagerBase mgr = LicenseManagerBase.getInstance();
		// Check if regression is licensed or it is linear
		if (mgr == null || !(mgr.hasFeature(Feature.EXP_REGRESS) || (ETrendFunction.LIN == func)))
			throw new LicenseException("Regression not licensed: " + func);
		// An n of 0 or less uses the whole history.
		RegressionDataProvider provider = n > 0 ? last(n) : this;
		return Regression.computeRegression(func, provider);
	}

	@Override
	public double[] regression(ETrendFunction func) throws LicenseException
	{
		return regression(func, 0);
	}

	@Override
	public Iterator<double[]> iterator()
	{
		return new RegressionArrayIterator(getCount());
	}

	@Override
	public double getFromX()
	{
		return 0.0;
	}

	@Override
	public double getToX()
	{
		return 0.0;
	}

	@Override
	public RegressionDataProvider last(int n)
	{
		return new AccDataHistoryWrapper(n);
	}

	private class RegressionArrayIterator implements Iterator<double[]>
	{
		private int	idx;

		/**
		 * Yields {timeTenths, value} for the n newest points, oldest first.
		 */
		public RegressionArrayIterator(int n)
		{
			if (n >= AccDataHistory.this.getCount())
				idx = AccDataHistory.this.getCount() - 1;
			else
				idx = n - 1;
		}

		@Override
		public boolean hasNext()
		{
			return idx >= 0;
		}

		@Override
		public double[] next()
		{
			DataPoint point = AccDataHistory.this.getPoint(idx--);
			return new double[] { point.timeTenths, point.val };
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * An inner class that wraps the accessory history to apply a limitation on
	 * last points. The class doesn't copy the history buffer to spare memory
	 * 
	 */
	private class AccDataHistoryWrapper implements RegressionDataProvider
	{
		/**
		 * Reads the live buffer, so later puts change what is iterated.
		 */
		private int	count;

		public AccDataHistoryWrapper(int n)
		{
			this.count = n;
		}

		@Override
		public Iterator<double[]> iterator()
		{
			return new RegressionArrayIterator(count);
		}

		@Override
		public double getFromX()
		{
			return AccDataHistory.this.getFromX();
		}

		@Override
		public double getToX()
		{
			return AccDataHistory.this.getToX();
		}

		@Override
		public RegressionDataProvider last(int n)
		{
			return new AccDataHistoryWrapper(n);
		}
	}
}
