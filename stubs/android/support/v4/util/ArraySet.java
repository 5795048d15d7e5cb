// Stand-in for the support library's android.support.v4.util.ArraySet: the app uses it only as a
// Set, so a HashSet does the work.
package android.support.v4.util;

import java.util.HashSet;

/**
 * A HashSet holds the elements, not the support library's compact sorted arrays, so memory use and
 * iteration order differ.
 */
public class ArraySet<E> extends HashSet<E> {
}
