/*
 * Stand-in for the support library's ArraySet: a plain java.util.HashSet (the framework's
 * android.util.ArraySet is final and needs API 23). Only the Set methods are used.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
    private static final long serialVersionUID = 1L;
}
