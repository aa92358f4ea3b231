/*
 * Keeps the publisher's resource ids as plain ints, each with a getter and a setter that store and
 * return it unchanged, and no setter checks its id. The animation colour differs from the rest: it
 * has a setter for the resource id but only a getter for the resolved colour.
 * resolveAnimationColor must run with a Context before getAnimationColor can return anything but
 * 0. The two boolean flags default to false.
 */
package com.dordezo.androidsdk.entities;

import android.content.Context;

/**
 * The publisher's look for the games: resource ids of drawables and colours (0 = the SDK's own).
 */
public class NativeAdaption {
    /**
     * Each id field keeps Java's default of 0 until its setter runs.
     */
    private int cancelButtonResourceId;
    /**
     * Portrait and landscape ids are separate fields, and setting one leaves the other at whatever
     * it held, 0 if never set.
     */
    private int backgroundPortraitResourceId;
    private int backgroundLandscapeResourceId;
    /**
     * A colour resource id, not a colour value; unlike the animation colour it is never resolved
     * here, so a reader needs a Context to turn it into a colour.
     */
    private int textColorResourceId;
    private int introPlayButtonPortraitResourceId;
    private int introPlayButtonLandscapeResourceId;
    private int evaluationImageCorrectResourceId;
    private int evaluationImageFaultyResourceId;
    private int counterBackgroundPortraitResourceId;
    private int counterBackgroundLandscapeResourceId;
    /**
     * Also a colour resource id that this class leaves unresolved.
     */
    private int counterColorResourceId;
    private int endcardButtonStandardResourceId;
    /**
     * Another colour resource id, likewise left unresolved here.
     */
    private int endcardFooterColorResourceId;
    private int findDifferenceMarkerResourceId;
    private int findDifferencesContinueButtonResourceId;
    private int gameAnswerButtonResourceId;
    private int pathfinderCircleResourceId;
    private int pathfinderCursorResourceId;
    private int pathfinderFinishLineResourceId;
    /**
     * Has no getter; only resolveAnimationColor reads it, to fill animationColor.
     */
    private int animationColorResourceId;
    /**
     * An actual ARGB colour value, not a resource id; it stays 0, which is fully transparent
     * black, until a non-zero id has been resolved.
     */
    private int animationColor;
    private boolean dordezoLogoWhite;
    /**
     * Both booleans default to false.
     */
    private boolean textShadowEnabled;

    public int getCancelButtonResourceId() {
        return cancelButtonResourceId;
    }

    /**
     * No check is made here that the id exists or names a drawable.
     */
    public void setCancelButtonResourceId(int cancelButtonResourceId) {
        this.cancelButtonResourceId = cancelButtonResourceId;
    }

    public int getBackgroundPortraitResourceId() {
        return backgroundPortraitResourceId;
    }

    public void setBackgroundPortraitResourceId(int backgroundPortraitResourceId) {
        this.backgroundPortraitResourceId = backgroundPortraitResourceId;
    }

    public int getBackgroundLandscapeResourceId() {
        return backgroundLandscapeResourceId;
    }

    public void setBackgroundLandscapeResourceId(int backgroundLandscapeResourceId) {
        this.backgroundLandscapeResourceId = backgroundLandscapeResourceId;
    }

    public int getTextColorResourceId() {
        return textColorResourceId;
    }

    public void setTextColorResourceId(int textColorResourceId) {
        this.textColorResourceId = textColorResourceId;
    }

    public int getIntroPlayButtonPortraitResourceId() {
        return introPlayButtonPortraitResourceId;
    }

    public void setIntroPlayButtonPortraitResourceId(int introPlayButtonPortraitResourceId) {
        this.introPlayButtonPortraitResourceId = introPlayButtonPortraitResourceId;
    }

    public int getIntroPlayButtonLandscapeResourceId() {
        return introPlayButtonLandscapeResourceId;
    }

    public void setIntroPlayButtonLandscapeResourceId(int introPlayButtonLandscapeResourceId) {
        this.introPlayButtonLandscapeResourceId = introPlayButtonLandscapeResourceId;
    }

    public int getEvaluationImageCorrectResourceId() {
        return evaluationImageCorrectResourceId;
    }

    public void setEvaluationImageCorrectResourceId(int evaluationImageCorrectResourceId) {
        this.evaluationImageCorrectResourceId = evaluationImageCorrectResourceId;
    }

    public int getEvaluationImageFaultyResourceId() {
        return evaluationImageFaultyResourceId;
    }

    public void setEvaluationImageFaultyResourceId(int evaluationImageFaultyResourceId) {
        this.evaluationImageFaultyResourceId = evaluationImageFaultyResourceId;
    }

    public int getCounterBackgroundPortraitResourceId() {
        return counterBackgroundPortraitResourceId;
    }

    public void setCounterBackgroundPortraitResourceId(int counterBackgroundPortraitResourceId) {
        this.counterBackgroundPortraitResourceId = counterBackgroundPortraitResourceId;
    }

    public int getCounterBackgroundLandscapeResourceId() {
        return counterBackgroundLandscapeResourceId;
    }

    public void setCounterBackgroundLandscapeResourceId(int counterBackgroundLandscapeResourceId) {
        this.counterBackgroundLandscapeResourceId = counterBackgroundLandscapeResourceId;
    }

    public int getCounterColorResourceId() {
        return counterColorResourceId;
    }

    public void setCounterColorResourceId(int counterColorResourceId) {
        this.counterColorResourceId = counterColorResourceId;
    }

    public int getEndcardButtonStandardResourceId() {
        return endcardButtonStandardResourceId;
    }

    public void setEndcardButtonStandardResourceId(int endcardButtonStandardResourceId) {
        this.endcardButtonStandardResourceId = endcardButtonStandardResourceId;
    }

    public int getEndcardFooterColorResourceId() {
        return endcardFooterColorResourceId;
    }

    public void setEndcardFooterColorResourceId(int endcardFooterColorResourceId) {
        this.endcardFooterColorResourceId = endcardFooterColorResourceId;
    }

    public int getFindDifferenceMarkerResourceId() {
        return findDifferenceMarkerResourceId;
    }

    public void setFindDifferenceMarkerResourceId(int findDifferenceMarkerResourceId) {
        this.findDifferenceMarkerResourceId = findDifferenceMarkerResourceId;
    }

    public int getFindDifferencesContinueButtonResourceId() {
        return findDifferencesContinueButtonResourceId;
    }

    public void setFindDifferencesContinueButtonResourceId(int findDifferencesContinueButtonResourceId) {
        this.findDifferencesContinueButtonResourceId = findDifferencesContinueButtonResourceId;
    }

    public int getGameAnswerButtonResourceId() {
        return gameAnswerButtonResourceId;
    }

    public void setGameAnswerButtonResourceId(int gameAnswerButtonResourceId) {
        this.gameAnswerButtonResourceId = gameAnswerButtonResourceId;
    }

    public int getPathfinderCircleResourceId() {
        return pathfinderCircleResourceId;
    }

    public void setPathfinderCircleResourceId(int pathfinderCircleResourceId) {
        this.pathfinderCircleResourceId = pathfinderCircleResourceId;
    }

    public int getPathfinderCursorResourceId() {
        return pathfinderCursorResourceId;
    }

    public void setPathfinderCursorResourceId(int pathfinderCursorResourceId) {
        this.pathfinderCursorResourceId = pathfinderCursorResourceId;
    }

    public int getPathfinderFinishLineResourceId() {
        return pathfinderFinishLineResourceId;
    }

    public void setPathfinderFinishLineResourceId(int pathfinderFinishLineResourceId) {
        this.pathfinderFinishLineResourceId = pathfinderFinishLineResourceId;
    }

    /**
     * Storing a new id does not change animationColor; resolveAnimationColor has to be called
     * again afterwards.
     */
    public void setAnimationColorResourceId(int animationColorResourceId) {
        this.animationColorResourceId = animationColorResourceId;
    }

    /**
     * The animation colour as a colour value, resolved by {@link #resolveAnimationColor(Context)}.
     */
    public int getAnimationColor() {
        // Returns 0 if resolveAnimationColor has never seen a non-zero id.
        return animationColor;
    }

    /**
     * Looks up the colour through Context.getColor, which needs API 23 or later. With an id of 0
     * it leaves animationColor untouched, so a colour resolved earlier survives. An id that names
     * no colour makes getColor throw Resources.NotFoundException.
     */
    public void resolveAnimationColor(Context context) {
        if (animationColorResourceId != 0) {
            // Repeats the lookup on every call, so calling again after setAnimationColorResourceId
            // picks up the new id.
            animationColor = context.getColor(animationColorResourceId);
        }
    }

    public boolean isDordezoLogoWhite() {
        return dordezoLogoWhite;
    }

    public void setDordezoLogoWhite(boolean dordezoLogoWhite) {
        this.dordezoLogoWhite = dordezoLogoWhite;
    }

    public boolean isTextShadowEnabled() {
        return textShadowEnabled;
    }

    public void setTextShadowEnabled(boolean textShadowEnabled) {
        this.textShadowEnabled = textShadowEnabled;
    }
}
