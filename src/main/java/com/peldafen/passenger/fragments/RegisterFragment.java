/*
 * Runs the sign-up screen, where the passenger can join with Facebook, with Google or with an
 * email address. onCreate registers the Facebook callback and loads any cached user;
 * onActivityCreated then clears that user's stored session. Both social paths fetch the provider
 * identity and then try a backend login. If the login succeeds, the user is cached in snappyDB
 * along with its id and access token, the company is fetched, and an "account exists" dialog
 * routes to the main activity or to phone verification. If it fails, profile data is bundled for
 * the validate fragment. onActivityResult sends request code 9001 to Google handling and every
 * other code to the Facebook CallbackManager.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonObject;
import com.snappydb.SnappydbException;
import com.stripe.android.CustomerSession;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {
    /**
     * Tag for every Log call in this fragment.
     */
    private String TAG = "RegisterFragment";
    /**
     * The visibility of mSocialContainer also serves as state: the back-key handler checks it to
     * choose between restoring the social buttons and leaving the screen.
     */
    private ViewGroup mRootView, mFBButton, mGoogleButton, mSocialContainer;
    /**
     * Set in onCreate to the application context, and passed as the context of the main-activity
     * NavigationEvent in both "account exists" dialogs.
     */
    private static Context mContext;
    private MenuToolbar mMenuToolbar;
    private Button mEmailButton;
    /**
     * Filled from the default_country resource and saved to the phone_country pref when either
     * "account exists" dialog is confirmed.
     */
    private String mCountry;
    /**
     * A new client is built on each Google button click, so this holds the most recent one.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Receives Facebook login results only when onActivityResult forwards a request code other
     * than 9001.
     */
    private CallbackManager mCallbackManager;
    /**
     * Loaded in onCreate from the stored current-user id, and then logged out and cleared in
     * onActivityCreated.
     */
    private User currentUser;
    private AppCompatEditText mEmail;
    /**
     * Holds the last result of the TextWatcher check, so the back-key handler can restore the
     * continue button's visibility without checking the text again.
     */
    private boolean mValidEmail;

    /**
     * Returns a new fragment with no arguments; this screen reads no arguments.
     */
    public static RegisterFragment getInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        mCountry = getString(R.string.default_country);
        // The SDK is initialised before the CallbackManager is created and the callback is
        // registered against the LoginManager singleton.
        FacebookSdk.sdkInitialize(mContext);
        mCallbackManager = CallbackManager.Factory.create();
        // The callback fires only after onActivityResult passes the Facebook activity result into
        // mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.e(TAG, "onSuccess: login success " + loginResult);
                        // Every later branch hides this loader: a Graph error, a failed backend
                        // login or a successful one.
                        showLoader("loading");
                        // The Graph "me" request uses the new access token, and its lambda reads
                        // the id, name and email fields from the returned profile.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                (JSONObject object, GraphResponse response) -> {
                                    Log.e(TAG, "onCompleted: request complete " + response);
                                    // On a Graph error the flow stops with a dialog, shown only
                                    // while the activity is still alive so the builder gets a
                                    // valid window.
                                    if (response.getError() != null) {
                                        hideLoader("loading");
                                        Log.e(TAG, "onCompleted: error" + response.getError());
                                        BackgroundExecutor.executeOnMainThread(() -> {
                                            if (!(getActivity() == null || getActivity().isFinishing())) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(response.getError().getErrorMessage())
                                                        .setNeutralButton(getString("ok"), null)
                                                        .show();
                                            }
                                        });
                                    } else {
                                        String fbId = object.optString("id");
                                        // A failed backend login is treated as "no account yet"
                                        // and leads to registration, while a response is treated
                                        // as an existing account.
                                        Backend.getDefault().getUserManager().loginFacebook(fbId, loginResult.getAccessToken().getToken(), new Callback() {
                                            // Backend login failed: continue to registration with the Facebook profile data
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                hideLoader("loading");
                                                Log.e(TAG, "onError: backend error");
                                                // The display name is split on single spaces, and a
                                                // missing name becomes an empty string through
                                                // optString, which gives a one-element array.
                                                String[] splitName = object.optString("name").split(" ");
                                                Bundle bundle = new Bundle();

                                                // Worked example: "Ana Maria Lopez" splits into
                                                // three tokens. First name is Ana; the loop puts
                                                // index 1 and then index 2 under the same key, so
                                                // the last name ends as Lopez. "Ana Lopez" takes the
                                                // two-token branch and also gives Lopez, while "Ana"
                                                // puts no last name.
                                                if (splitName.length > 0) {
                                                    bundle.putString(getString(R.string.bundle_first_name), splitName[0]);
                                                }
                                                if (splitName.length > 2) {
                                                    for (int i = 2; i <= splitName.length; i++) {
                                                        bundle.putString(getString(R.string.bundle_last_name), splitName[i - 1]);
                                                    }
                                                } else if (splitName.length > 1) {
                                                    bundle.putString(getString(R.string.bundle_last_name), splitName[1]);
                                                }
                                                // The email, Facebook id and token travel on so the
                                                // validate step can finish registration without
                                                // asking the provider again.
                                                bundle.putString(getString(R.string.bundle_email), object.optString("email"));
                                                bundle.putString(getString(R.string.bundle_facebook_id), object.optString("id"));
                                                bundle.putString(getString(R.string.bundle_facebook_token), loginResult.getAccessToken().getToken());
                                                bundle.putBoolean(getString(R.string.bundle_facebook_login), true);
                                                // Sticky posting keeps the event in EventBus, so a
                                                // subscriber that registers after this background
                                                // callback still receives the navigation.
                                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, bundle));
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                // The response JSON holds the user object under
                                                // "user" and the access token under "id"; both are
                                                // read before the loader is hidden.
                                                JsonObject result = Utils.fromJson(response.body().string(), JsonObject.class);
                                                User user = Utils.fromJson(result.get("user").toString(), User.class);
                                                try {
                                                    // The user is cached under its own id and that id is
                                                    // saved as the current user, which is what onCreate
                                                    // reads back next time. If snappyDB throws, the
                                                    // error is printed and the token is still stored.
                                                    Application.snappyDB.put(user.getId(), user);
                                                    Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
                                                } catch (SnappydbException e) {
                                                    e.printStackTrace();
                                                }
                                                Application.setPrefString(R.string.property_access_token, result.get("id").getAsString());
                                                hideLoader("loading");
                                                Log.e(TAG, "onSuccess: backend login ");
                                                // Fetches the user's company in parallel with the
                                                // dialog and stores the raw response body as a
                                                // string pref; when the request fails the pref keeps
                                                // its previous value.
                                                Backend.getDefault().get("users", user.getId(), "company", new Callback() {
                                                    @Override
                                                    public void onFailure(Call call, IOException e) {

                                                    }

                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {
                                                        Application.setPrefString(R.string.shared_pref_company, response.body().string());
                                                    }
                                                });
                                                // The dialog is passed to
                                                // BackgroundExecutor.executeOnMainThread instead of
                                                // being built inside the network callback.
                                                BackgroundExecutor.executeOnMainThread(() -> {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(getString("dialog_account_exists_already_title"))
                                                            .setMessage(getString("dialog_account_exists_already"))
                                                            .setNeutralButton("ok", (dialog, which) -> {
                                                                // A verified phone goes straight to the main
                                                                // activity. Otherwise the stored number is sent with
                                                                // the verify-only flag, so the phone screen checks
                                                                // the number instead of signing up again.
                                                                if (user.isPhoneVerified()) {
                                                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                                                                } else {
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                                                }
                                                                // Runs in both branches, after the navigation event
                                                                // has been posted.
                                                                Application.setPrefString(R.string.phone_country, mCountry);
                                                            }).show();
                                                });
                                            }
                                        });
                                    }
                                });
                        // Asynchronous, so the lambda above runs when the Graph call completes and
                        // not here.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook login only clears the loader and leaves the screen
                        // as it was.
                        hideLoader("loading");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // SDK errors show the exception's localized message, with the same
                        // living-activity guard as the Graph error dialog.
                        hideLoader("loading");
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (!(getActivity() == null || getActivity().isFinishing())) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(e.getLocalizedMessage())
                                        .setNeutralButton(getString("ok"), null)
                                        .show();
                            }
                        });
                    }
                });
        try {
            // The current-user id pref defaults to null. When an entry is found it is read again
            // and kept for onActivityCreated to log out, and a SnappydbException is printed with
            // currentUser left null.
            if (Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class) != null) {
                currentUser = Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The name, phone and password inputs are hidden, so the email field is the only input
        // shown here.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.menu_toolbar);
        mSocialContainer = mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.social_container);
        mRootView.findViewById(R.id.name_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.phone_container).setVisibility(View.GONE);
        mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_password).setVisibility(View.GONE);

        // A tap on the background clears email focus, which lets the focus listener bring back the
        // social buttons, and then hides the keyboard when some view still has focus.
        mRootView.setOnClickListener(view -> {
            mEmail.clearFocus();
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        ((TextView) mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_google_text)).setText(getString("register_google"));
        ((TextView) mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_facebook_text)).setText(getString("register_facebook"));
        ((TextView) mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_text)).setText(getString("register_email"));

        // The terms block is hidden on this screen.
        mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.terms_container).setVisibility(View.GONE);

        mEmail = mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_email);
        mEmail.setHint(getString("email_empty"));
        // Focusing the email field collapses the social buttons and the register text to make
        // room. Losing focus brings them back and deselects the field. Both are skipped once the
        // activity is finishing or the view has been torn down.
        mEmail.setOnFocusChangeListener((view, hasFocus) -> {
            if (!(getActivity() == null || getActivity().isFinishing()) && mRootView != null) {
                // The visibility check keeps repeated focus gains from changing views that are
                // already hidden.
                if (hasFocus && mSocialContainer.getVisibility() != View.GONE) {
                    mSocialContainer.setVisibility(View.GONE);
                    mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_text).setVisibility(View.GONE);
                } else if (!hasFocus) {
                    mSocialContainer.setVisibility(View.VISIBLE);
                    mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_text).setVisibility(View.VISIBLE);
                    mEmail.setSelected(false);
                }
            }
        });
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches()) {
                    mValidEmail = true;
                    mEmailButton.setVisibility(View.VISIBLE);
                } else {
                    mValidEmail = false;
                    mEmailButton.setVisibility(View.GONE);
                }
            }
        });

        // Done clears focus and hides the keyboard. Returning true for every action means the
        // listener consumes all editor actions, not just Done.
        mEmail.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                mEmail.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
            }
            return true;
        });

        // Back first restores the social login buttons, then leaves the screen
        mEmail.setOnKeyListener((view, i, keyEvent) -> {
            Log.e(TAG, "onKey: " + keyEvent);
            // Back acts only on key-up, so one press is handled once and not on both down and up.
            // With the social buttons hidden, the first press restores them and puts the continue
            // button back to match mValidEmail. With them visible, a press pops the back stack.
            // Every other key returns false so normal typing still reaches the field.
            if (KeyEvent.KEYCODE_BACK == i && mSocialContainer.getVisibility() != View.VISIBLE && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                mEmail.clearFocus();
                mSocialContainer.setVisibility(View.VISIBLE);
                mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_text).setVisibility(View.VISIBLE);
                if (!mValidEmail) {
                    mEmailButton.setVisibility(View.GONE);
                } else {
                    mEmailButton.setVisibility(View.VISIBLE);
                }
                return true;
            } else if (KeyEvent.KEYCODE_BACK == i && mSocialContainer.getVisibility() == View.VISIBLE && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
            return false;
        });

        // Asks Facebook for public_profile and email, since the failure path reads the name and
        // email fields from the Graph profile.
        mFBButton = mRootView.findViewById(R.id.register_facebook);
        mFBButton.setOnClickListener(view -> {
            List<String> permissionNeeds = new ArrayList<>();
            permissionNeeds.add("public_profile");
            permissionNeeds.add("email");
            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
        });

        mGoogleButton = mRootView.findViewById(R.id.register_google);
        mGoogleButton.setOnClickListener((view) -> {
            // Requests the profile scope, the email and an ID token for the client id in
            // google_login_token; the ID token is what is later sent to the backend.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope(Scopes.PROFILE))
                    .requestEmail()
                    .requestIdToken(getString(R.string.google_login_token))
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            // The request code 9001 must match the check in onActivityResult, or the result would
            // be sent to the Facebook CallbackManager.
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), 9001);
        });

        mEmailButton = mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.register_continue);
        mEmailButton.setText(getString("button_continue"));
        mEmailButton.setVisibility(View.GONE);
        // Passes the trimmed email to RegisterUserFragment, the same trimmed form the TextWatcher
        // validated, and adds the transaction to the back stack so back returns to this screen.
        mEmailButton.setOnClickListener(view -> {
            Fragment fragment = RegisterUserFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
        });

        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9001 goes to Google handling; every other request code is given to Facebook's
        // CallbackManager, which recognises its own results.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An unsuccessful Google result is only logged, and no loader has been shown yet, so nothing
     * needs undoing.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            showLoader("loading");
            // Sends the Google account id and ID token to the backend. A response means an
            // existing account and follows the same steps as the Facebook success path: cache,
            // token, company, dialog.
            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JsonObject answer = Utils.fromJson(response.body().string(), JsonObject.class);
                    User user = Utils.fromJson(answer.get("user").toString(), User.class);
                    try {
                        Application.snappyDB.put(user.getId(), user);
                        Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
                    } catch (SnappydbException e) {
                        e.printStackTrace();
                    }
                    // The access token is read from the response's "id" field, as in the Facebook
                    // path.
                    Application.setPrefString(R.string.property_access_token, answer.get("id").getAsString());
                    hideLoader("loading");
                    Log.e(TAG, "onSuccess: backend login ");
                    Backend.getDefault().get("users", user.getId(), "company", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Application.setPrefString(R.string.shared_pref_company, response.body().string());
                        }
                    });
                    BackgroundExecutor.executeOnMainThread(() -> {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString("dialog_account_exists_already_title"))
                                .setMessage(getString("dialog_account_exists_already"))
                                .setNeutralButton("ok", (dialog, which) -> {
                                    // Routes by phone verification just as the Facebook dialog
                                    // does, then saves phone_country.
                                    if (user.isPhoneVerified()) {
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                    }
                                    Application.setPrefString(R.string.phone_country, mCountry);
                                }).show();
                    });
                }

                // Backend login failed: continue to registration with the Google profile data
                @Override
                public void onFailure(Call call, IOException e) {
                    hideLoader("loading");
                    // Unlike the Facebook path, the first token is stored with no length check;
                    // split always returns at least one element, so index 0 exists for any name
                    // string.
                    String[] splitName = result.getSignInAccount().getDisplayName().split(" ");
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.bundle_first_name), splitName[0]);
                    // Worked example: "Jo Ann Lee" stores Ann and then Lee under the last-name
                    // key, so Lee is kept. Exactly two tokens store the second one, and a single
                    // token stores no last name.
                    if (splitName.length > 2) {
                        for (int i = 2; i <= splitName.length; i++) {
                            bundle.putString(getString(R.string.bundle_last_name), splitName[i - 1]);
                        }
                    } else if (splitName.length == 2) {
                        bundle.putString(getString(R.string.bundle_last_name), splitName[1]);
                    }
                    bundle.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                    bundle.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                    bundle.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                    bundle.putBoolean(getString(R.string.bundle_google_login), true);
                    // Sticky, like the Facebook registration path, so the validate fragment
                    // receives the Google bundle even when it subscribes later.
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, bundle));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Toolbar setup and logout run only while the activity is alive, because both need
        // resources and the shared instance.
        if (!(getActivity() == null || getActivity().isFinishing())) {
            mMenuToolbar.setTitle(getString("title_register"));
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);

            // Log out any user still stored from a previous session
            if (currentUser != null) {
                // The access token is removed first. Then the Stripe customer session is ended
                // when the test key resource is non-empty, and the cached user and its id pref are
                // deleted, so the next onCreate finds no current user.
                Application.removePref(R.string.property_access_token);

                if (!Utils.isNull(Application.getSharedInstance().getString(R.string.stripe_test_key)) || !Utils.isNull(Application.getSharedInstance().getString(R.string.stripe_test_key))) {
                    CustomerSession.endCustomerSession();
                }
                try {
                    Application.snappyDB.del(currentUser.getId());
                } catch (SnappydbException e) {
                    e.printStackTrace();
                }
                Application.removePref(R.string.shared_pref_current_user_id);
                // Clearing the field keeps a later onActivityCreated call on this instance from
                // running the logout again.
                currentUser = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view, and the focus listener's mRootView null check
        // relies on this to skip work after teardown.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mFBButton = null;
        mEmailButton = null;
    }
}
