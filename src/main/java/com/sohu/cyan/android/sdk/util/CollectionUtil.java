/*
 * Answers whether a collection has elements, treating null the same as empty.
 */
package com.sohu.cyan.android.sdk.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
