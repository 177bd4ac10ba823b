package jp.evdavio.jokei3trial;

public final class UnsupportedValueException extends ScriptException
{
  /**
   * Uses "com" as the second name part.
   */
  public UnsupportedValueException(String paramString, int paramInt)
  {
    this(paramString, "com", paramInt);
  }

  public UnsupportedValueException(String paramString1, String paramString2, int paramInt)
  {
    // Example: ("op", 3) gives "op#com", a line break, then "n == 3 is unsupported".
    super(String.format("%s#%s%nn == %d is unsupported", new Object[] { paramString1, paramString2, Integer.valueOf(paramInt) }));
  }
}
