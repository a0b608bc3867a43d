package com.renlalia.speech_to_text;

import unnamed.w70;
import unnamed.xy0;

public enum ResultType {
    partial,
    intermediate,
    finalResult;

    /**
     * Built once from values(), so every getEntries call returns this same object.
     */
    private static final w70 $ENTRIES = xy0.p(values());

    public static w70 getEntries() {
        return $ENTRIES;
    }
}
