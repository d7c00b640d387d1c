/*
 * How a NavigationEvent is carried out: replace a fragment, or start an activity.
 */
package com.peldafen.passenger.data;

public enum NavigationType {
    REPLACEFRAGMENT,
    ACTIVITY
}
