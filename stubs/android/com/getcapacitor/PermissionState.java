/*
 * Stand-in for the web view bridge runtime (Capacitor): the state of a permission alias.
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED, DENIED, PROMPT
}
