/*
 * Single hook named onCancel, with no arguments and no result.
 */
package com.dordezo.androidsdk.interfaces;

public interface WebViewInterface {
    void onCancel();
}
