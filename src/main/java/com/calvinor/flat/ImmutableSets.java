/*
 * Builds a read-only set from an array, throwing NullPointerException on a null element and
 * IllegalArgumentException on a duplicate before wrapping the HashSet unmodifiably.
 */
package com.calvinor.flat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ImmutableSets {
  private ImmutableSets() {}

  public static Set of(Object[] values) {
    HashSet<Object> set = new HashSet<>(values.length);
    for (Object value : values) {
      Objects.requireNonNull(value);
      if (!set.add(value))
        throw new IllegalArgumentException("重复元素：" + value);
    }
    return Collections.unmodifiableSet(set);
  }
}
