/*
 * Single callback that hands over a finished operation's result string.
 */
package com.dordezo.androidsdk.interfaces;

public interface CompleteListener {
    void onComplete(String result);
}
