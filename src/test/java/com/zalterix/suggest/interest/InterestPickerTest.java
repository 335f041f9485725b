/*
 * Drives InterestPicker inside FragmentHostActivity against the test backend, or against a broken
 * "/nope" base URL. The picker is built either from a fetch or from an interestCategoryResponse
 * extra. The checks cover fetching and submitting three picks, the rule on fewer than three picks,
 * deselecting a parent, a failed fetch, and the noSkip mode that holds the user until a submission
 * succeeds.
 */
package com.zalterix.suggest.interest;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.app.FragmentHostActivity;
import com.zalterix.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterestPickerTest {
    /**
     * Two top categories; Parent (1) has subcategories 11 and 12. The picked list preselects 1,
     * 11, 2 and 12.
     */
    static final String PARAM = "{\"interestCategoryList\": [{\"categoryId\": 1, \"title\": \"Parent\", \"subcategoryList\":"
            + " [{\"categoryId\": 11}, {\"categoryId\": 12}]}, {\"categoryId\": 2, \"title\": \"Other\"}],"
            + " \"pickedInterestCategoryList\": [{\"categoryId\": 1}, {\"categoryId\": 11}, {\"categoryId\": 2}, {\"categoryId\": 12}]}";
    FragmentHostActivity activity;

    InterestPicker open(String baseUrl, Intent intent) throws Exception {
        // Sets the base URL directly rather than through TestBackend.pointAppAt, so a test can aim
        // at a path the backend does not know.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_base_url", baseUrl).commit();
        activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        return (InterestPicker) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static Intent intent() {
        return FragmentHostActivity.intent(RuntimeEnvironment.getApplication(), InterestPicker.class);
    }

    /**
     * Idles the main looper before every check and sleeps 20 ms between checks, so background
     * replies can be delivered; it fails after ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    View cell(int index) {
        ViewGroup frame = activity.findViewById(R.id.frame);
        int first = frame.indexOfChild(frame.findViewById(R.id.interest_picker_row));
        // Grid rows start at the first interest_picker_row and take two children each, with three
        // cells per row. For example, index 8 maps to child first + 8 / 3 × 2 = first + 4 and cell
        // 8 % 3 = 2.
        return ((ViewGroup) frame.getChildAt(first + index / 3 * 2)).getChildAt(index % 3);
    }

    int checkColor(int index) {
        // Compares check marks by the resource the drawable was created from, so a checked cell
        // and an unchecked cell differ.
        return shadowOf(((ImageView) cell(index).findViewById(R.id.check)).getDrawable()).getCreatedFromResId();
    }

    void done() {
        activity.findViewById(R.id.actionbar_right).performClick();
    }

    @Test
    public void picksThreeAndSubmits() throws Exception {
        InterestPicker picker = open(TestBackend.url(), intent());
        waitFor(() -> picker.categories != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Titles come from the backend's category list, with cell 0 first and cell 8 the ninth.
        assertEquals("Anime", ((TextView) cell(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Food", ((TextView) cell(8).findViewById(R.id.title)).getText().toString());
        int unchecked = checkColor(0);
        cell(0).performClick();
        cell(4).performClick();
        cell(8).performClick();
        // Picks are recorded by category id, not by cell index: cells 0, 4 and 8 hold ids 1, 5 and
        // 9.
        assertEquals(Arrays.asList(1, 5, 9), picker.selectedCategoryIds);
        assertNotEquals(unchecked, checkColor(4));
        // With three picks, the right action bar button reads "done".
        assertEquals(activity.getString(R.string.done), ((TextView) activity.findViewById(R.id.actionbar_right)).getText().toString());
        done();
        waitFor(activity::isFinishing);
        // A successful submit finishes with RESULT_OK and logs the pick count.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Statistics").stream().anyMatch(log -> log.msg.startsWith(
                "Global Interest Picker Results params={Result=true, Number of Interests Picked=3}")));

        InterestPicker again = open(TestBackend.url(), intent());
        waitFor(() -> again.categories != null);
        // On reopening, the submitted ids come back preselected, and checked cells share one check
        // resource while unchecked cells keep the other.
        assertEquals(Arrays.asList(1, 5, 9), again.selectedCategoryIds);
        assertEquals(checkColor(0), checkColor(4));
        assertEquals(unchecked, checkColor(1));
    }

    @Test
    public void paramSkipsFetch_doneUnderThreeHints_parentDropsSubcategories() throws Exception {
        // The base URL would fail, but the extra is used instead of a fetch, so the cells are
        // readable without waiting.
        InterestPicker picker = open(TestBackend.url() + "/nope", intent().putExtra("interestCategoryResponse", PARAM));
        assertEquals("Parent", ((TextView) cell(0).findViewById(R.id.title)).getText().toString());
        // Only two categories exist, so the third cell of the first row is present but INVISIBLE.
        assertEquals(View.INVISIBLE, cell(2).getVisibility());
        cell(0).performClick();
        // Unpicking Parent also drops its subcategories 11 and 12, leaving only 2 of the four
        // preselected ids.
        assertEquals(Arrays.asList(2), picker.selectedCategoryIds);
        done();
        // Done with a single pick shows the title text formatted with 3 as a toast and opens no
        // dialog.
        assertEquals(activity.getString(R.string.interest_picker_title, 3), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Gives any delayed finish 500 ms to show up; the activity must still be open.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverErrorToastsAndFinishes() throws Exception {
        open(TestBackend.url() + "/nope", intent());
        waitFor(activity::isFinishing);
        // The failed fetch's message is toasted, and it names the request path under the broken
        // base URL.
        assertEquals("unknown path /nope/headline/interest-category", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSkipConsumesBackUntilSuccess() throws Exception {
        InterestPicker picker = open(TestBackend.url(), intent().putExtra("noSkip", true)
                .putExtra("interestCategoryResponse", PARAM.replace("{\"categoryId\": 2},", "")));
        // In noSkip mode the left action bar stays empty, so no skip control is offered.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.actionbar_left)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the clock starts near 0 here
        // Both back presses are consumed, and together they raise one toast.
        activity.onBackPressed();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.interest_picker_title, 3), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Picking Other and submitting succeeds, which finishes the activity.
        cell(1).performClick();
        done();
        waitFor(activity::isFinishing);
        // Once the submission has succeeded, the picker no longer consumes back.
        assertFalse(picker.onBackPressed(activity));
    }
}
