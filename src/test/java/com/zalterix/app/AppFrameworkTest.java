/*
 * Robolectric checks of app-wide wiring. They confirm that the manifest's launcher is
 * FragmentHostActivity showing InterestPicker in its fragment container. They confirm that the
 * "master_language" service reads the content_language preference. They also confirm that
 * finishing the host activity reaches its listeners, which is observed through a Statistics log
 * entry.
 */
package com.zalterix.app;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFrameworkTest {

    @Test
    public void launcherShowsInterestPicker() {
        TestBackend.pointAppAt(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails fast if the manifest's launcher changes, before the activity is built.
        assertEquals(FragmentHostActivity.class.getName(), launch.getComponent().getClassName());
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, launch).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InterestPicker);
    }

    @Test
    public void masterLanguageComesFromItsProvider() {
        // commit() writes synchronously, so the value is stored before the service is asked for
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("content_language", "ja").commit();
        LanguageService service = (LanguageService) NVApplication.instance().getService("master_language");
        assertEquals("ja", service.getPrefLanguageCode());
    }

    @Test
    public void finishTellsWillFinishListeners() {
        // Clears earlier log lines so that only this test's Statistics entries are searched.
        ShadowLog.clear();
        // The extra supplies an empty category list, so the picker is built from it rather than
        // from a fetch.
        Intent intent = FragmentHostActivity.intent(RuntimeEnvironment.getApplication(), InterestPicker.class)
                .putExtra("interestCategoryResponse", "{\"interestCategoryList\":[]}");
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        activity.finish();
        // Drains the tasks posted during finish() so that any listener work they schedule has
        // logged before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Statistics").stream()
                .anyMatch(l -> l.msg.contains("Global Interest Picker Results")));
    }
}
