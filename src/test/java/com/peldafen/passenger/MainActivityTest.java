package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.peldafen.passenger.activities.MainActivity;
import com.peldafen.passenger.fragments.RegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheRegisterScreenWithNothingStored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment);
        for (int id : new int[]{R.id.register_email, R.id.register_facebook, R.id.register_google}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        for (int id : new int[]{R.id.name_container, R.id.phone_container, R.id.register_password, R.id.terms_container}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}
