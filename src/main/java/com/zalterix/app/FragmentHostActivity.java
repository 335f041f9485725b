/*
 * Starts a screen that shows one NVFragment. The intent names the fragment class in the "fragment"
 * extra, and every other extra becomes that fragment's arguments. onCreate builds the fragment
 * before the activity's own setup so that the fragment can choose the theme. It then puts a back
 * button in the action bar and adds the fragment to fragment_container.
 */
package com.zalterix.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.suggest.interest.InterestPicker;

/**
 * Hosts the NVFragment named by the "fragment" extra, the other extras being its arguments; the
 * interest picker when none is named.
 */
public class FragmentHostActivity extends NVActivity {

    /**
     * Callers add further extras to the returned intent, and those extras arrive in the fragment
     * as its arguments.
     */
    public static Intent intent(Context context, Class<? extends NVFragment> fragmentClass) {
        return new Intent(context, FragmentHostActivity.class).putExtra("fragment", fragmentClass.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String name = getIntent().getStringExtra("fragment");
        // Copies the extras so that taking out "fragment" leaves the intent untouched. With no
        // extras the fragment gets an empty bundle, not null.
        Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        args.remove("fragment");
        // The named class must be an NVFragment, or this cast throws. The fragment is built on
        // every create, including a recreate, because its theme is needed before super.onCreate.
        NVFragment fragment = (NVFragment) Fragment.instantiate(this, name == null ? InterestPicker.class.getName() : name, args);
        // setTheme has to run before super.onCreate and setContentView, or the views are built
        // with the old theme.
        if (fragment.getCustomTheme() != 0) {
            setTheme(fragment.getCustomTheme());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host);
        TextView back = new TextView(this);
        back.setText(R.string.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setActionBarLeftView(back);
        // On a recreate the fragment manager restores the fragment it had, so adding here would
        // show two. In that case the fragment built above only supplies the theme.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
