/*
 * Enumerates three result kinds and exposes them as a Kotlin EnumEntries list built once from
 * values().
 */
package com.renlalia.speech_to_text;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResultType {
    partial,
    intermediate,
    finalResult;

    private static final EnumEntries<ResultType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ResultType> getEntries() {
        return ENTRIES;
    }
}
