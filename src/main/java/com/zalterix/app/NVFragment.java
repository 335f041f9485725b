/*
 * The base fragment. getService uses the shared registry. A param is read from the fragment's
 * arguments first and from the host NVActivity's intent second. Title, action bar button, result
 * and finish are passed to the host activity when one is attached. Lifecycle, visibility hint and
 * hidden changes all call updateActive, which calls onActiveChanged only when the combined active
 * state flips.
 */
package com.zalterix.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base fragment: services, params (arguments first, then the host activity's intent), the host's
 * action bar and result, and an active state (resumed, visible and not hidden).
 */
public class NVFragment extends Fragment implements NVContext {
    private boolean resumed;
    /**
     * The last active state reported to onActiveChanged. It starts false, so the first resume
     * while visible and shown reports true.
     */
    private boolean active;

    @Override
    public Object getService(String name) {
        return NVApplication.instance().getService(name);
    }

    /**
     * This is null when the fragment is detached or hosted by an activity that is not an
     * NVActivity. In that case params fall back to their defaults and action bar calls do nothing.
     */
    private NVActivity host() {
        return getActivity() instanceof NVActivity ? (NVActivity) getActivity() : null;
    }

    public String getStringParam(String name) {
        Bundle args = getArguments();
        // containsKey is checked so that a key the arguments lack falls through to the intent,
        // while a key present with a null value still returns null.
        if (args != null && args.containsKey(name)) {
            return args.getString(name);
        }
        return host() == null ? null : host().getStringParam(name);
    }

    public int getIntParam(String name) {
        Bundle args = getArguments();
        if (args != null && args.containsKey(name)) {
            return args.getInt(name);
        }
        return host() == null ? 0 : host().getIntParam(name);
    }

    public boolean getBooleanParam(String name) {
        return getBooleanParam(name, false);
    }

    public boolean getBooleanParam(String name, boolean defaultValue) {
        Bundle args = getArguments();
        if (args != null && args.containsKey(name)) {
            // An argument wins over an intent extra of the same name. For example, an argument
            // "x"=false hides an intent extra "x"=true.
            return args.getBoolean(name, defaultValue);
        }
        return host() == null ? defaultValue : host().getBooleanParam(name, defaultValue);
    }

    public void setTitle(CharSequence title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void setActionBarRightButton(int text, Drawable background, View.OnClickListener listener) {
        if (host() != null) {
            host().setActionBarRightButton(text, background, listener);
        }
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    /**
     * This returns null before onCreateView and after the view is destroyed. The return type is
     * inferred, so a wrong view type fails at the caller with a cast error.
     */
    public <T extends View> T findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    public boolean isActive() {
        // All three must hold. For example, a resumed pager page whose visibility hint is false is
        // inactive.
        return resumed && getUserVisibleHint() && !isHidden();
    }

    protected void onActiveChanged(boolean active) {
    }

    /**
     * Calls onActiveChanged only on a real flip, so repeated events with the same outcome stay
     * silent.
     */
    private void updateActive() {
        boolean nowActive = isActive();
        if (nowActive != active) {
            active = nowActive;
            onActiveChanged(nowActive);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is set after super so that onActiveChanged sees a fully resumed fragment, and
        // cleared after super in onPause.
        resumed = true;
        updateActive();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        updateActive();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before the fragment is resumed. In that case isActive stays false and
        // nothing is reported until onResume.
        updateActive();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateActive();
    }

    public boolean isRootFragment() {
        // A fragment hosted directly by the activity, not nested in another fragment.
        return getParentFragment() == null;
    }

    /**
     * @return a style the host activity applies for this fragment, or 0 for none
     */
    public int getCustomTheme() {
        return 0;
    }
}
