/*
 * Static helpers for record-style equality support: the hash overloads fold their arguments with
 * the multiplier 31, using Objects.hashCode so nulls count as 0, and describe builds text in the
 * form Name[field=value, ...].
 */
package ru.velvatra.mobile;

import java.util.Objects;

public final class RecordSupport {
  /**
   * Starts from the first value instead of 0; hash(1, 2, 3, null, null) runs 1, 33, 1026, 31806
   * and returns 985986.
   */
  public static int hash(int value0, int value1, int value2, Object value3, Object value4) {
    int hash = value0;
    hash = 31 * hash + value1;
    hash = 31 * hash + value2;
    hash = 31 * hash + Objects.hashCode(value3);
    return 31 * hash + Objects.hashCode(value4);
  }

  public static int hash(int value0, long value1, Object value2, Object value3, Object value4, Object value5) {
    int hash = value0;
    hash = 31 * hash + Long.hashCode(value1);
    hash = 31 * hash + Objects.hashCode(value2);
    hash = 31 * hash + Objects.hashCode(value3);
    hash = 31 * hash + Objects.hashCode(value4);
    return 31 * hash + Objects.hashCode(value5);
  }

  /**
   * Starts from 0, so each of the three values, including the first, gets multiplied in.
   */
  public static int hash(Object value0, Object value1, Object value2) {
    int hash = 0;
    hash = 31 * hash + Objects.hashCode(value0);
    hash = 31 * hash + Objects.hashCode(value1);
    return 31 * hash + Objects.hashCode(value2);
  }

  public static String describe(Object[] values, Class clazz, String desc) {
    // Names come from splitting desc on semicolons, and an empty desc gives "Name[]". values needs
    // at least as many entries as there are names; a class named Box with desc "w;h" and values
    // {2, 3} gives "Box[w=2, h=3]".
    String[] names = desc.length() == 0 ? new String[] {} :  desc.split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(clazz.getSimpleName()).append("[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
