/*
 * Severity tags; by ordinal, WARN is 0 and CRITICAL is 2.
 */
package com.dordezo.androidsdk.entities;

public enum LogLevel {
    WARN, ERROR, CRITICAL
}
