/*
 * Shuffles int arrays in place with one Random shared by all calls.
 */
package com.dordezo.androidsdk.util;

import java.util.Random;

public class ArrayShuffler {
    private static final Random random = new Random();

    /**
     * Shuffles the array in place.
     */
    public static void shuffle(int[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            // Fisher–Yates: j is drawn from 0..i inclusive, so every order is equally likely, and
            // arrays of length 0 or 1 are left unchanged.
            int j = random.nextInt(i + 1);
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }
}
