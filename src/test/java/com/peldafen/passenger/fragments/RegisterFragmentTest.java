/*
 * Robolectric tests for the register screen shown when MainActivity is launched with no intent.
 * They cover email validation and its Continue step, and the back key, which returns the social
 * buttons or leaves the screen. They also cover the Facebook and Google sign-in results for known,
 * phone-unverified and unknown accounts, cancellations and errors. Sign-in works by tapping a
 * button, taking the intent the activity started for a result, and answering it through the
 * Robolectric shadow. A success dialog is then dismissed with its neutral button. Results are read
 * from the container fragment and its arguments, the app's preferences, the snappyDB store and the
 * activities that were started.
 */
package com.peldafen.passenger.fragments;

import static com.peldafen.passenger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.peldafen.passenger.R;
import com.peldafen.passenger.TestSupport;
import com.peldafen.passenger.activities.MainActivity;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.User;
import com.snappydb.SnappydbException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {
    /**
     * Set by launch. Every helper reads views and fragments through it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    private void launch() {
        // A null intent starts MainActivity without extras, which opens the register screen here.
        activity = TestSupport.launch(null).get();
    }

    private Fragment screen() {
        // This is whichever fragment currently fills the container, so it changes as the screen
        // navigates.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String argument(int key) {
        // Argument keys are string resources turned into their text. A fragment with no arguments
        // makes this throw a NullPointerException.
        return screen().getArguments().getString(activity.getString(key));
    }

    private View view(int id) {
        // The lookup goes through the activity, so it finds views of the current fragment.
        return activity.findViewById(id);
    }

    /** Taps the button and answers the login screen it opened. */
    private void login(int button, int resultCode, Intent data) {
        view(button).performClick();
        // The button must have started an activity for a result. Otherwise peek returns null and
        // this line throws. Peeking leaves the recorded intent in place.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The result is matched to the request intent and handed to the app as its activity
        // result, with the given code and extras.
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private static Intent facebook(String id, String name) {
        return new Intent().putExtra("token", "fb-token").putExtra("id", id).putExtra("name", name).putExtra("email", "x@example.com");
    }

    private static Intent google(String id, String name) {
        return new Intent().putExtra("id", id).putExtra("idToken", "g-token").putExtra("displayName", name).putExtra("email", "x@example.com");
    }

    private void pressOk() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog is dismissed with its neutral button. The looper is then drained so that
        // whatever the click triggers has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emailContinuesToRegistrationAndBackRestoresTheSocialButtons() {
        launch();
        EditText email = (EditText) view(R.id.register_email);
        // An invalid address keeps Continue hidden.
        email.setText("not an email");
        assertEquals(View.GONE, view(R.id.register_continue).getVisibility());
        email.setText(" ann@example.com ");
        assertEquals(View.VISIBLE, view(R.id.register_continue).getVisibility());

        // Focusing the email field hides the social buttons, and a back key-up on the field shows
        // them again instead of leaving.
        email.requestFocus();
        assertEquals(View.GONE, view(R.id.social_container).getVisibility());
        email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, view(R.id.social_container).getVisibility());

        // Continue opens RegisterUserFragment with the email argument. The name fields are shown
        // and the social buttons stay hidden.
        view(R.id.register_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof RegisterUserFragment);
        assertEquals("ann@example.com", argument(R.string.bundle_email));
        assertEquals(View.VISIBLE, view(R.id.name_container).getVisibility());
        assertEquals(View.GONE, view(R.id.social_container).getVisibility());

        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof RegisterFragment);
        // A second RegisterFragment is pushed onto the back stack with the social buttons visible.
        // A back key-up on its email field then leaves it: the screen changes and the back stack
        // empties.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, RegisterFragment.getInstance()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment opened = screen();
        view(R.id.register_email).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(opened, screen());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void facebookLoginOfAKnownUserSignsInAndOpensTheMainScreen() throws Exception {
        launch();
        login(R.id.register_facebook, Activity.RESULT_OK, facebook("fb-ann", "Ann Lee"));
        // The sign-in for a known account shows a dialog that must be dismissed before its effects
        // are checked.
        pressOk();

        assertEquals("user-ann", Application.getPrefString(R.string.shared_pref_current_user_id, null));
        assertFalse(Utils.isNull(Application.getPrefString(R.string.property_access_token, null)));
        assertTrue(Application.snappyDB.get("user-ann", User.class).isPhoneVerified());
        // The company setting is filled in later than the sign-in, so it is polled.
        waitFor(() -> Application.getPrefString(R.string.shared_pref_company, null) != null);
        assertEquals("{\"name\":\"Lee Consulting\"}", Application.getPrefString(R.string.shared_pref_company, null));
        // MainActivity is started from the application, not from this activity, so the
        // application's shadow records it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The new main screen is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void googleLoginOfAnUnverifiedUserAsksForThePhoneOnly() throws Exception {
        launch();
        login(R.id.register_google, Activity.RESULT_OK, google("g-bob", "Bob Stone"));
        pressOk();

        assertTrue(screen() instanceof RegisterUserFragment);
        // For an account whose phone is not verified, the registration screen opens with the phone
        // prefilled, the name and email hidden, and the user id already saved.
        assertEquals("+15550101", ((EditText) view(R.id.register_phone)).getText().toString());
        assertEquals(View.GONE, view(R.id.name_container).getVisibility());
        assertEquals(View.GONE, view(R.id.register_email).getVisibility());
        assertEquals("user-bob", Application.getPrefString(R.string.shared_pref_current_user_id, null));
    }

    @Test
    public void unknownUsersGoOnToRegistrationWithTheirProfile() throws Exception {
        launch();
        login(R.id.register_facebook, Activity.RESULT_OK, facebook("fb-new", "Ann Marie Lee"));
        waitFor(() -> screen() instanceof RegisterUserFragment);
        // No account matches, so the profile is carried into registration as one back-stack entry,
        // and no access token is stored.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Ann", argument(R.string.bundle_first_name));
        assertEquals("Lee", argument(R.string.bundle_last_name));
        assertEquals("fb-new", argument(R.string.bundle_facebook_id));
        assertEquals("fb-token", argument(R.string.bundle_facebook_token));
        assertEquals("Ann", ((EditText) view(R.id.register_first_name)).getText().toString());
        assertNull(Application.getPrefString(R.string.property_access_token, null));

        activity.getSupportFragmentManager().popBackStack();
        // The test returns to the register screen before trying Google in the same test.
        shadowOf(Looper.getMainLooper()).idle();
        login(R.id.register_google, Activity.RESULT_OK, google("g-new", "Cher"));
        waitFor(() -> screen() instanceof RegisterUserFragment);
        assertEquals("Cher", argument(R.string.bundle_first_name));
        assertNull(argument(R.string.bundle_last_name));
        assertEquals("g-new", argument(R.string.bundle_google_id));
        // Registration from Google is marked by the bundle_google_login flag set to true.
        assertTrue(screen().getArguments().getBoolean(activity.getString(R.string.bundle_google_login)));
    }

    @Test
    public void cancelledOrFailedSignInsStayOnTheScreen() {
        launch();
        // Cancelled sign-ins from both buttons leave the loader hidden and the register screen in
        // place.
        login(R.id.register_facebook, Activity.RESULT_CANCELED, null);
        login(R.id.register_google, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
        assertTrue(screen() instanceof RegisterFragment);

        // A successful result that carries an error extra shows that message in a dialog and stays
        // on the screen.
        login(R.id.register_facebook, Activity.RESULT_OK, new Intent().putExtra("error", "Login failed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Login failed"));
        assertTrue(screen() instanceof RegisterFragment);
    }

    @Test
    public void openingTheRegisterScreenLogsOutAStoredUser() throws Exception {
        // A user record and its current-user preference are stored before the launch.
        Application.snappyDB.put("user-old", Utils.fromJson("{\"id\":\"user-old\"}", User.class));
        Application.setPrefString(R.string.shared_pref_current_user_id, "user-old");
        launch();

        assertNull(Application.getPrefString(R.string.shared_pref_current_user_id, null));
        try {
            // SnappyDB throws SnappydbException for a missing key. Reaching the catch is how this
            // test passes, and reaching fail means the record was not deleted.
            Application.snappyDB.get("user-old", User.class);
            fail("the stored user is still there");
        } catch (SnappydbException expected) {
        }
    }
}
