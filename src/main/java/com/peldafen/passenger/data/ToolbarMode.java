/*
 * Toolbar modes; BACK is the only one defined.
 */
package com.peldafen.passenger.data;

public enum ToolbarMode {
    BACK
}
