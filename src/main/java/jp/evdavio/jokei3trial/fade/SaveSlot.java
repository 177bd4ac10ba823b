/*
 * Holds one 60-byte save record as SaveData reads and writes it; a non-zero used marks a filled
 * slot.
 */
package jp.evdavio.jokei3trial.fade;

public final class SaveSlot
{
  public byte used;
  public short year;
  public byte month;
  public byte day;
  public byte hour;
  public byte minute;
  public byte second;
  public final char[] title = new char[26];
  
  public final boolean isUsed()
  {
    return this.used != 0;
  }
}
