/*
 * Sampled rows, each a time in tenths with a map of numbers keyed by accessory. In a packet, each
 * Row is a two-item sequence of time and key/value map, and the whole set is a sequence of rows.
 * capacity only presizes the list and is reported back; add does not enforce it.
 */
package psi.bioreactor.core.experiment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;

/// Recorded data that are accompanied by accessory.
public class RecordedMultiData implements PacketSerializable {

  public static class Row implements PacketSerializable{
    public int timeTenths;
    /**
     * The map is final, so deserialize clears and refills it rather than replacing it.
     */
    public final Map<String, Number> columns = new HashMap<>();

    @Override
    public ParBase serialize() {
      final ParMap.Builder bld = new ParMap.Builder();
      bld.putAll(columns);
      return ParSequence.newVA(timeTenths, bld.getMap());
    }

    @Override
    public void deserialize(final ParBase o) {
      // Clearing first stops keys from an earlier state surviving a reuse of the row.
      columns.clear();
      timeTenths = o.getItem(0).getInt();
      final ParBase map = o.getItem(1);
      for(String key : map.getKeys()){
        columns.put(key, map.get(key).getNumber());
      }
    }

    public void put(final String accKey, final Number value){
      columns.put(accKey, value);
    }

    public boolean isEmpty(){
      return columns.size() == 0;
    }
  }

  private int capacity;
  private ArrayList<Row> rows;

  /**
   * rows stays null here until deserialize fills it, so deserialize must come before any other
   * call.
   */
  public RecordedMultiData(){}

  public RecordedMultiData(final int capacity){
    this.capacity = capacity;
    rows = new ArrayList<>(capacity);
  }

  @Override
  public ParBase serialize() {
    // Each row becomes one item, which deserialize reads back by index.
    return new ParSequence(rows);
  }

  @Override
  public void deserialize(final ParBase o) {
    // capacity is not part of the packet, so it keeps its earlier value.
    final int len = o.getArray().length;
    rows = new ArrayList<>(len);
    for(int i = 0; i < len; ++i){
      final Row row = new Row();
      row.deserialize(o.getItem(i));
      rows.add(row);
    }
  }

  public boolean isEmpty(){
    return rows.isEmpty();
  }

  public void clear(){
    rows.clear();
  }

  public int getCapacity(){
    return capacity;
  }

  public void add(final Row row){
    rows.add(row);
  }

  public Row get(final int idx){
    return rows.get(idx);
  }

  public int size(){
    return rows.size();
  }
}
