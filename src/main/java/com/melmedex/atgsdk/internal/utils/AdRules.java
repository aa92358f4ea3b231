package com.melmedex.atgsdk.internal.utils;

import ad.vast.AdProperties;

/**
 * When a web ad may be closed: from its close offset on (AdProperties.getSkipOffset(), in seconds,
 * the same field as the video skip offset), else once its duration has run out. Only with an
 * offset do the rules drive the close button before the end.
 */
public class AdRules {
    private final int closeOffset;
    private boolean closable = false;

    public AdRules(AdProperties properties) {
        closeOffset = properties.getSkipOffset();
    }

    /**
     * Returns true when the close button has to change.
     */
    public boolean update(int seconds, int maxSeconds) {
        // Offset 5 with max 10 allows closing at 5. Offset 15 with max 10 allows it at 10. Offset
        // 0 allows it only at 10.
        boolean nowClosable = seconds >= (closeOffset > 0 ? Math.min(closeOffset, maxSeconds) : maxSeconds);
        // Only a change is reported, so the first call already reports true if closing is allowed.
        boolean changed = nowClosable != closable;
        closable = nowClosable;
        return changed;
    }

    public boolean controlsCloseButton() {
        return closeOffset > 0;
    }

    public boolean canClose() {
        return closable;
    }
}
