/*
 * Declares an empty class with no fields, methods or interface.
 */
package de.selrelix.wespin.listener;

public class IronSourceInterstitialListener {
}
