/*
 * Checks that MainActivity, launched with a null intent, puts RegisterFragment in its container.
 * On that screen the email field and both social buttons must be shown, while the name, phone,
 * password and terms views must be gone.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldafen.passenger.activities.MainActivity;
import com.peldafen.passenger.fragments.RegisterFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Closes the launched activity and clears sticky events and geocoder results, so nothing
        // carries over into the next test.
        TestSupport.closeAll();
    }

    @Test
    public void startsOnTheRegisterScreenWithNothingStored() {
        MainActivity activity = TestSupport.launch(null).get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment);
        for (int id : new int[]{R.id.register_email, R.id.register_facebook, R.id.register_google}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        for (int id : new int[]{R.id.name_container, R.id.phone_container, R.id.register_password, R.id.terms_container}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}
