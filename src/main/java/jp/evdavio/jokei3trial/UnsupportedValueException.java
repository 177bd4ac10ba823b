/*
 * Script error for an unsupported value. Its message is name#suffix, a line break, then "n ==
 * value is unsupported"; suffix defaults to com.
 */
package jp.evdavio.jokei3trial;

public final class UnsupportedValueException extends ScriptException
{
  public UnsupportedValueException(String name, int value)
  {
    this(name, "com", value);
  }

  public UnsupportedValueException(String name, String suffix, int value)
  {
    super(String.format("%s#%s%nn == %d is unsupported", new Object[] { name, suffix, Integer.valueOf(value) }));
  }
}
