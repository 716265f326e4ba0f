/*
 * Defines a checked exception that only passes its message on to Exception.
 */
package com.google.android.vending.licensing.error;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
