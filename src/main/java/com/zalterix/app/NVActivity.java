/*
 * The base activity. It serves the shared service registry and reads its intent extras as params.
 * It also fills the action bar views of layouts that hold one: actionbar_left, actionbar_title and
 * actionbar_right. Back presses and finish are passed first to the top-level fragments that
 * implement FragmentOnBackListener or FragmentWillFinishListener. NVFragment uses these methods as
 * the fallback for its own params and action bar.
 */
package com.zalterix.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterix.amino.R;

/**
 * Base activity: services, intent params, and the plain action bar (left view, title, right button)
 * of layouts that hold one.
 */
public class NVActivity extends FragmentActivity implements NVContext {

    @Override
    public Object getService(String name) {
        // NVApplication.instance is set in the application's onCreate, which runs before any
        // activity is created.
        return NVApplication.instance().getService(name);
    }

    @Override
    public Context getContext() {
        return this;
    }

    public String getStringParam(String name) {
        return getIntent().getStringExtra(name);
    }

    /**
     * An extra that is absent reads as 0, so a stored 0 cannot be told apart from a missing one.
     */
    public int getIntParam(String name) {
        return getIntent().getIntExtra(name, 0);
    }

    public boolean getBooleanParam(String name) {
        return getBooleanParam(name, false);
    }

    public boolean getBooleanParam(String name, boolean defaultValue) {
        return getIntent().getBooleanExtra(name, defaultValue);
    }

    /**
     * This does nothing on layouts without actionbar_left. Passing null just clears the slot.
     */
    public void setActionBarLeftView(View view) {
        ViewGroup left = findViewById(R.id.actionbar_left);
        if (left != null) {
            left.removeAllViews();
            if (view != null) {
                left.addView(view);
            }
        }
    }

    /**
     * The button stays hidden until this is first called. After that each call replaces its text,
     * background and listener.
     */
    public void setActionBarRightButton(int text, Drawable background, View.OnClickListener listener) {
        TextView right = findViewById(R.id.actionbar_right);
        if (right != null) {
            right.setText(text);
            right.setBackground(background);
            right.setOnClickListener(listener);
            right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The corner radius is 12 pixels, not dp, so the rounding looks smaller on dense screens.
     */
    public static Drawable getRightButtonBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(12);
        drawable.setColor(color);
        return drawable;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleView = findViewById(R.id.actionbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Only fragments of this activity's own manager are asked, not child fragments. The first
        // one to return true consumes the press, and the others are not asked.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentOnBackListener && ((FragmentOnBackListener) fragment).onBackPressed(this)) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every listener is told before super.finish, while the fragments are still attached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentWillFinishListener) {
                ((FragmentWillFinishListener) fragment).willFinish(this);
            }
        }
        super.finish();
    }
}
