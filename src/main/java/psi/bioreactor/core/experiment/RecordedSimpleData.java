/*
 * Records of time in tenths, a value and an optional info text for one accessory key. In XML, JAXB
 * writes them as a "data" element with a key attribute and "record" children. In a packet they
 * travel as the sequence accKey, record list, rawRecordsCount. isCompressed compares
 * rawRecordsCount with the number of records held. The static helpers read the accessory name or
 * just the last record straight from a packet, without building the whole object.
 */
package psi.bioreactor.core.experiment;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

/// Container for simple recorded data.
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = RecordedSimpleData.JAXB_NAME)
public class RecordedSimpleData implements PacketSerializable {

  public static final String JAXB_NAME = "data";

  /// Single recorded data.
  @XmlRootElement(name = "record")
  public static class Record implements PacketSerializable{
    @XmlAttribute(name = "time")
    public int timeTenths;
    @XmlAttribute(name = "val")
    public double value;
    @XmlAttribute(name = "info")
    public String info;

    @Override
    public ParBase serialize() {
      // NaN is sent as null, and deserialize maps null back to NaN, so a missing value survives
      // the round trip.
      return ParSequence.newVA(timeTenths,
                               Double.isNaN(value) ? null : value,
                               info);
    }

    @Override
    public void deserialize(final ParBase o) {
      timeTenths = o.getItem(0).getInt();
      final Number n = o.getItem(1).getNumber();
      value = (n == null) ? Double.NaN : n.doubleValue();
      info = o.getItem(2).getString();
    }

    @Override
    public String toString(){
      // The info text is left out.
      return "[" + timeTenths + "," + value + "]";
    }
  }

  private int capacity;
  @XmlAttribute(name = "key")
  private String accKey;
  @XmlElement(name = "record")
  private ArrayList<Record> data;
  /**
   * Not annotated, so it is carried only in packets and not in XML.
   */
  public int rawRecordsCount;

  /**
   * For JAXB; data stays null until JAXB or deserialize fills it, and capacity stays 0.
   */
  public RecordedSimpleData(){}

  public RecordedSimpleData(final int capacity) {
    this.capacity = capacity;
    this.data = new ArrayList<>(capacity);
  }

  public boolean isEmpty(){
    return data.isEmpty();
  }

  public void clear(){
    data.clear();
    rawRecordsCount = 0;
  }

  public int getCapacity(){
    return capacity;
  }

  /**
   * Can go negative because add never checks capacity: capacity 100 with 120 records gives -20.
   */
  public int getRemaining(){
    return getCapacity() - size();
  }

  /**
   * For example, 500 raw against 100 held is true; -1 from a packet without a count is false.
   */
  public boolean isCompressed(){
    return rawRecordsCount > data.size();
  }

  public void add(final int upTimeTenths, final double val, final String info){
    final Record c = new Record();
    c.timeTenths = upTimeTenths;
    c.value = val;
    c.info = info;
    data.add(c);
  }

  public int size(){
    return data.size();
  }

  public Record get(final int idx){
    return data.get(idx);
  }

  public String getAccessoryKey() {
    return accKey;
  }

  public void setAccessoryKey(final String accKey){
    this.accKey = accKey;
  }

  @Override
  public ParBase serialize() {
    return ParSequence.newVA(accKey, data, rawRecordsCount);
  }

  @Override
  public void deserialize(final ParBase o) {
    accKey = o.getItem(0).getString();
    final ParBase dataObj = o.getItem(1);
    final int len = dataObj.getArray().length;
    data = new ArrayList<>(len);
    final ParBase rawObj = o.getItem(2);
    // A missing count item becomes -1 rather than an error.
    rawRecordsCount = rawObj == null ? -1 : rawObj.getInt();
    for(final ParBase item : dataObj.getArray()){
      final Record c = new Record();
      c.deserialize(item);
      data.add(c);
    }
  }

  /// Extracts the accessory name.
  public static String getAccName(final ParBase o){
    return o.getItem(0).getString();
  }

  /// Extracts the last record.
  public static Record getLastRecord(final ParBase o){
    final ParBase dataObj = o.getItem(1);
    final int len = dataObj.getArray().length;
    if (len == 0) {
      return null;
    }
    final ParBase item = dataObj.getItem(len - 1);
    final Record c = new Record();
    c.deserialize(item);
    return c;
  }
}
