/*
 * A bare signal event with no fields; its type alone is the message.
 */
package com.peldafen.passenger.events;

public class SearchClearFocusEvent {
}
