/*
 * Stand-in for the support library's ArraySet, which is not served in any support-library version
 * on Maven Central. A small replacement: a Set that hands its work on to java.util.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order. The support ArraySet iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
