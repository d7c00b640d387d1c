/*
 * Picks the first screen once, then turns each NavigationEvent from the event bus into a fragment
 * replacement or an activity start. The activity listens to the bus only between onStart and
 * onStop. Each handled event is removed from the bus so it is not delivered again. Fragment
 * requests replace the content of the event's container with the event's animations, and can push
 * onto the back stack.
 */
package com.peldafen.passenger.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.RegisterFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start. Shows the register screen when no access token is stored, else the booking screen
 * with the launch Intent's extras as its arguments, such as a promotion coupon. Carries out the
 * NavigationEvents that the screens post.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already shown, and replacing it would lose that fragment's state.
        if (savedInstanceState == null) {
            Fragment fragment;
            // Utils.isNull treats an empty stored token the same as a missing one, so both lead to
            // the register screen.
            if (Utils.isNull(Application.getPrefString(R.string.property_access_token, null))) {
                fragment = RegisterFragment.getInstance();
            } else {
                fragment = new OrderFragment();
                // The booking screen reads the promotion coupon code from these arguments.
                fragment.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky, so an event posted while this activity was stopped is carried out once it starts.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NavigationEvent event) {
        // Removed first, so the sticky copy is not delivered again the next time this activity
        // registers in onStart.
        EventBus.getDefault().removeStickyEvent(event);
        // nav is a string resource whose text is the fully qualified class name of the screen to
        // show.
        String className = getString(event.nav);
        if (event.type == NavigationType.ACTIVITY) {
            // The event's own context starts the activity; FLAG_ACTIVITY_NEW_TASK lets a context
            // that is not an activity do this.
            event.context.startActivity(new Intent().setClassName(event.context, className)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // The fragment factory creates the class by name through its no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        fragment.setArguments(event.bundle);
        // animlist must hold at least four entries, in the order enter, exit, pop enter, pop exit,
        // as BaseFragment.animlist does.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(event.animlist.get(0), event.animlist.get(1), event.animlist.get(2), event.animlist.get(3))
                .replace(event.container, fragment);
        // With backstack set, Back undoes this replacement and plays the two pop animations.
        if (event.backstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
