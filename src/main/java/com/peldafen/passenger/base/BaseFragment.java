package com.peldafen.passenger.base;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peldafen.passenger.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared screen helpers: the transition animations, the activity's loader and messages.
 */
public class BaseFragment extends Fragment {
    /**
     * Enter, exit, pop enter and pop exit animations for fragment transactions.
     */
    protected List<Integer> animlist = Arrays.asList(R.anim.slide_in_right, R.anim.slide_out_left,
            R.anim.slide_in_left, R.anim.slide_out_right);

    /**
     * The loader stays visible while any tag is shown, whichever screen showed it.
     */
    private static final Set<String> loaderTags = new HashSet<>();

    public void showLoader(String tag) {
        BackgroundExecutor.executeOnMainThread(() -> {
            loaderTags.add(tag);
            updateLoader();
        });
    }

    public void hideLoader(String tag) {
        BackgroundExecutor.executeOnMainThread(() -> {
            loaderTags.remove(tag);
            updateLoader();
        });
    }

    private void updateLoader() {
        FragmentActivity activity = getActivity();
        View loader = activity == null ? null : activity.findViewById(R.id.loader);
        if (loader != null) {
            loader.setVisibility(loaderTags.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void showMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The string resource of that name.
     */
    public String getString(String name) {
        return getString(getResources().getIdentifier(name, "string", requireContext().getPackageName()));
    }
}
