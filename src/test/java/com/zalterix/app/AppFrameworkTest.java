package com.zalterix.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.zalterix.amino.R;
import com.zalterix.language.LanguageService;
import com.zalterix.suggest.interest.InterestPicker;
import com.zalterix.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFrameworkTest {

    @Test
    public void launcherShowsInterestPicker() throws Exception {
        TestBackend.pointAppAt(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(FragmentHostActivity.class.getName(), launch.getComponent().getClassName());
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, launch).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InterestPicker);
        View frame = activity.findViewById(R.id.frame);
        for (int i = 0; i < 100 && activity.findViewById(R.id.interest_picker_row) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, frame.findViewById(R.id.interest_picker_row).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void masterLanguageComesFromItsProvider() {
        NVApplication app = NVApplication.instance();
        Object service = app.getService("master_language");
        assertTrue(service instanceof LanguageService);
        assertSame(service, app.getService("master_language"));
        assertNull(app.getService("no_such_service"));
    }

    @Test
    public void paramsComeFromArgumentsThenHostIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NVActivity.class)
                .putExtra("both", "intent").putExtra("onlyIntent", "i").putExtra("n", 7).putExtra("flag", true);
        NVActivity activity = Robolectric.buildActivity(NVActivity.class, intent).setup().get();
        NVFragment fragment = new NVFragment();
        Bundle args = new Bundle();
        args.putString("both", "args");
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertEquals("args", fragment.getStringParam("both"));
        assertEquals("i", fragment.getStringParam("onlyIntent"));
        assertEquals(7, fragment.getIntParam("n"));
        assertTrue(fragment.getBooleanParam("flag"));
        assertTrue(fragment.isActive());
    }

    @Test
    public void finishTellsWillFinishListeners() {
        ShadowLog.clear();
        Intent intent = FragmentHostActivity.intent(RuntimeEnvironment.getApplication(), InterestPicker.class)
                .putExtra("interestCategoryResponse", "{\"interestCategoryList\":[]}");
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Statistics").stream()
                .anyMatch(l -> l.msg.contains("Global Interest Picker Results")));
    }
}
