package com.dordezo.wap.entities.match;

/**
 * What a click on the debrief leads to.
 */
public enum AfterGameScreen {
    /**
     * Ordinals follow declaration order; add new values at the end to keep existing ones.
     */
    APP_DOWNLOAD, WEBSITE
}
