package com.melmedex.atgsdk.internal.utils;

import ad.vast.AdProperties;

/**
 * When a video ad may be skipped: from the skip offset on (AdProperties.getSkipOffset(), in
 * seconds), with a countdown shown before it. Without an offset the ad cannot be skipped.
 */
public class SkipRules {
    private final int skipOffset;
    private boolean skippable = false;
    private boolean countdownVisible = false;
    private boolean skipButtonChanged = false;
    private boolean countdownChanged = false;

    public SkipRules(AdProperties properties) {
        skipOffset = properties.getSkipOffset();
    }

    /**
     * Returns true when the skip button or the countdown has to change.
     */
    public boolean update(int positionSec, int durationSec) {
        boolean nowSkippable = skipOffset > 0 && positionSec >= skipOffset;
        boolean nowCountdown = skipOffset > 0 && positionSec < skipOffset;

        skipButtonChanged = nowSkippable != skippable;
        countdownChanged = nowCountdown != countdownVisible;
        skippable = nowSkippable;
        countdownVisible = nowCountdown;

        return skipButtonChanged || countdownChanged;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isCountdownVisible() {
        return countdownVisible;
    }

    public boolean skipButtonChanged() {
        return skipButtonChanged;
    }

    public boolean countdownChanged() {
        return countdownChanged;
    }
}
