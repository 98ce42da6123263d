/*
 * Thins a stream of time-stamped samples, with times in tenths of a second, into the points added
 * to a RecordedSimpleData: either one point per sample or, when a pixel width is set, a few points
 * per horizontal pixel. Rows from a ResultSet and single values both go through process. That
 * method keeps the open bucket (its pixel position, start time, low, high and close values) and
 * the last gap time across calls. A NaN value marks a gap, which is written as a NaN point just
 * before the next real value.
 */
package psi.bioreactor.server.experiment;

import java.sql.ResultSet;
import java.sql.SQLException;

import psi.bioreactor.core.experiment.RecordedSimpleData;

public class ExperimentUploadCompressor {

	private int pixelWidth;
	/**
	 * Width of one bucket in pixels; a sample no farther than this from the bucket's start
	 * position is merged into it.
	 */
	private double dX = 1;
	private int fromTenths;
	private int toTenths;
	// So that the first sample opens the first bucket.
	private double lastPointX = Double.NEGATIVE_INFINITY;
	private int lastTimeTenths;
	private double openY;
	private double highY;
	private double lowY;
	private double closeY;
	private int lastNullTime = -1;

	public ExperimentUploadCompressor(int pixelWidth, int fromSec, int toSec, int durationSec){
		this.pixelWidth = pixelWidth;
		// A negative start clamps to 0. The end falls back to durationSec when it is negative, not
		// after the start, or Integer.MAX_VALUE, which also keeps 10 * MAX_VALUE from overflowing.
		// Example: fromSec -5, toSec 0 and durationSec 300 give 0 and 3000 tenths.
		this.fromTenths = 10 * (fromSec < 0 ? 0 : fromSec);
		this.toTenths = 10 * (toSec < 0 || toSec <= (fromSec < 0 ? 0 : fromSec) || toSec == Integer.MAX_VALUE ? 
				durationSec : toSec);
	}
	/**
	 * A width of 0 makes process pass every non-NaN sample through without bucketing.
	 */
	public ExperimentUploadCompressor(int fromSec, int toSec){
		pixelWidth = 0;
		this.fromTenths = 10 * fromSec;
		this.toTenths = 10 * toSec;
	}
	
	/**
	 * Only forgets a pending gap; the open bucket is kept.
	 */
	public void clear(){
		lastNullTime = -1;
	}
	private double timeToPoint(double timeTenths){
		// Example: a range of 0..1000 tenths drawn on 500 pixels maps time 20 to pixel 10.
		return (timeTenths - fromTenths)/(toTenths - fromTenths) * pixelWidth;
	}
	public void fillAccessoryRecord(
			RecordedSimpleData accData,
			int timeTenths, Number value ){

		double v = value == null ? Double.NaN : value.doubleValue();
		String info = null;
		accData.rawRecordsCount++;
		process(accData, timeTenths, v, info);
	}

	public void fillAccessoryRecords(
			RecordedSimpleData accData,
			ResultSet set, boolean skipMetadata, boolean withInfo )throws SQLException{
		boolean next = true;
		
		if(set == null || set.isClosed())return;

		// Stops while more than four slots remain, because one process call can add up to four
		// points. The set is closed only once it is exhausted, so a call that stops at the cap
		// leaves it open for the next call.
		while(accData.getRemaining() > 4 && (next = set.next())){
			int timeTenths = set.getInt("time");
			// With skipMetadata, only rows on whole seconds (multiples of 10 tenths) are kept.
			if(skipMetadata && timeTenths%10 != 0)continue;
			
			Number value = (Number)set.getObject("value");
			double v = value == null ? Double.NaN : value.doubleValue();
			String info = null;
			if(withInfo)info = (String)set.getObject("info");
			accData.rawRecordsCount++;
			process(accData, timeTenths, v, info);
		}
		if(!next){
			set.close();
		}
	}
	
	/**
	 * Returns how many points were added to accData.
	 */
	public int process(RecordedSimpleData accData, int timeTenths, double y, String info){
		
		int count = 0;
		if(Double.isNaN(y)){
			lastTimeTenths = timeTenths;
			lastNullTime = timeTenths;
			return count;
		}
		if(pixelWidth > 0){
			double pointX = timeToPoint(timeTenths);
			if(lastNullTime == -1){
				if( Math.abs(pointX - lastPointX) > dX ){
					// lowY < highY means the closing bucket held differing values. Its close, low
					// and high are then written at the bucket's start time, alongside the new
					// sample that opens the next bucket.
					if(lowY < highY){
						accData.add(lastTimeTenths, closeY, info);	
						count ++;
					}
					accData.add(timeTenths, y, info);
					count++;
					if(lowY < highY){ //add the 2 current
						accData.add(lastTimeTenths, lowY, info);
						accData.add(lastTimeTenths, highY, info);
						count+=2;
					}
					lastPointX = pointX;
					lastTimeTenths = timeTenths;
					closeY = openY = highY = lowY = y;
				} else {
					highY = Math.max(highY, y);
					lowY = Math.min(lowY, y);
					closeY = y;
				}
			}else{
				// A gap is pending, so a NaN is written at the gap time, then the value, and a
				// fresh bucket starts from it.
				accData.add(lastNullTime, Double.NaN, info);
				count++;
				accData.add(timeTenths, y, info);
				count++;
				lastPointX = pointX;
				lastTimeTenths = timeTenths;
				closeY = openY = highY = lowY = y;
			}
		} else {
			if(lastNullTime == -1){
				accData.add(timeTenths, y, info);
				count++;
				lastTimeTenths = timeTenths;
			} else {
				accData.add(lastNullTime, Double.NaN, info);
				count++;
				accData.add(timeTenths, y, info);
				count++;
				lastTimeTenths = timeTenths;
			}
		}
		lastNullTime = -1;
		
		return count;
	}

}
