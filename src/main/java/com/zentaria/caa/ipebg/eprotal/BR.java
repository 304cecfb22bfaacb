package com.zentaria.caa.ipebg.eprotal;

/**
 * Property ids of the bindable properties, as the data-binding compiler would generate them. The
 * generated binding classes use these numbers directly, so the values must stay as they are.
 */
public class BR {
  public static final int _all = 0;

  public static final int y2 = 1;

  public static final int confidence = 2;

  public static final int showResult = 3;

  public static final int x1 = 4;

  public static final int result = 5;

  public static final int x2 = 6;

  public static final int value = 7;

  public static final int threshold = 8;

  public static final int y1 = 9;
}
