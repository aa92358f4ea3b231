/*
 * The two environments a publisher can pick through Options.
 */
package com.dordezo.androidsdk.entities;

public enum Environment {
    SANDBOX, PRODUCTION
}
