/*
 * Carries one navigation request to MainActivity through the event bus. The first constructor
 * fills the fragment fields: the container view id, the transition animations, whether to push
 * onto the back stack, and the fragment's arguments. The second constructor sets only context, for
 * starting an activity, and leaves the other fields null, zero or false.
 */
package com.peldafen.passenger.events;

import android.content.Context;
import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

import java.util.List;

/**
 * Asks MainActivity to show the fragment, or start the activity, whose class name is the string
 * resource nav.
 */
public class NavigationEvent {
    public NavigationType type;
    public int nav;
    public int container;
    /**
     * Four animation resources, in the order setCustomAnimations takes them.
     */
    public List<Integer> animlist;
    public boolean backstack;
    public Bundle bundle;
    public Context context;

    public NavigationEvent(NavigationType type, int nav, int container, List<Integer> animlist, boolean backstack, Bundle bundle) {
        this.type = type;
        this.nav = nav;
        this.container = container;
        this.animlist = animlist;
        this.backstack = backstack;
        this.bundle = bundle;
    }

    public NavigationEvent(NavigationType type, int nav, Context context) {
        this.type = type;
        this.nav = nav;
        this.context = context;
    }
}
