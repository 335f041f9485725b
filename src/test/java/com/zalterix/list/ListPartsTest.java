/*
 * Robolectric checks of list-driven widgets, each driving a real ListView with fixed-height rows.
 * The list is laid out by hand at 480 by 800 px, so scroll offsets map to exact pixel positions.
 * The checks cover a header overlay's alpha and its progress reports, an impression collector over
 * a three-column grid, and the headline scroll helper sliding the master tab out and back.
 */
package com.zalterix.list;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalterix.app.FragmentHostActivity;
import com.zalterix.headlines.HeadlineContainer;
import com.zalterix.headlines.HeadlineTabFragment;
import com.zalterix.headlines.HeadlineTabScrollHelper;
import com.zalterix.logging.Impression.GridImpressionCollector;
import com.zalterix.master.MasterTabFragment;
import com.zalterix.monetization.store.HeaderOverlayLayout;
import com.zalterix.suggest.interest.InterestCategory;
import com.zalterix.widget.NVListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Twenty blank rows of the given height, so scroll distances can be reasoned about in whole
     * rows; with 200 px rows the list overflows an 800 px viewport.
     */
    private static BaseAdapter rows(final int height) {
        return new BaseAdapter() {
            public int getCount() { return 20; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, height));
                return view;
            }
        };
    }

    /**
     * EXACTLY specs force the 480 by 800 px size whatever the rows ask for; without a measure and
     * layout, scrollListBy has no children to move.
     */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void headerOverlayIsOpaqueAtHalfProgress() {
        ListView list = new ListView(context);
        // Without a divider, row tops fall at exact multiples of 200 px.
        list.setDividerHeight(0);
        list.setAdapter(rows(200));
        layout(list);
        HeaderOverlayLayout overlay = new HeaderOverlayLayout(context);
        List<Float> progress = new ArrayList<>();
        overlay.setScrollStatusListener(progress::add);
        // The overlay itself is the scroll listener; AbsListView reports once when a listener is
        // attached, which gives the first recorded 0.
        list.setOnScrollListener(overlay);
        // 50 px is a quarter of the first 200 px row, reported as progress 0.25, and the overlay's
        // alpha reads 0.5.
        list.scrollListBy(50);
        assertEquals(0.5f, overlay.getAlpha(), 0f);
        // At 100 px the progress is 0.5 and the alpha reaches 1; no fourth progress value is
        // recorded.
        list.scrollListBy(50);
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertEquals(Arrays.asList(0f, 0.25f, 0.5f), progress);
    }

    @Test
    public void gridCollectorTakesVisibleCellsOfGridRowsOnly() {
        // Seven distinct objects: six go to the grid and the seventh is tagged only inside the
        // header.
        List<InterestCategory> objects = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            InterestCategory category = new InterestCategory();
            category.categoryId = i;
            objects.add(category);
        }
        NVPagedAdapter items = new NVPagedAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, 100));
                // Each cell is tagged with its item, and the collector reads these tags.
                view.setTag(getItem(position));
                return view;
            }
        };
        items.setList(objects.subList(0, 6));
        ListView list = new ListView(context);
        // An untagged row whose cell shows the seventh object.
        FrameLayout header = new FrameLayout(context);
        FrameLayout headerCell = new FrameLayout(context);
        View tagged = new View(context);
        tagged.setTag(objects.get(6));
        headerCell.addView(tagged, new FrameLayout.LayoutParams(MATCH_PARENT, 50));
        header.addView(headerCell);
        // The header row comes before the grid rows, so its tagged cell sits where a collector
        // walking all rows would reach it first.
        list.addHeaderView(header);
        // Three columns over six items give two rows of three cells, each cell 100 px high.
        list.setAdapter(new DivideColumnAdapter(items, 3));
        layout(list);
        GridImpressionCollector collector = new GridImpressionCollector(InterestCategory.class);
        // Only grid cells count, in adapter order, so the header's seventh object is left out.
        assertEquals(objects.subList(0, 6), collector.collect(list));
        // The last cell is hidden but keeps the sixth object's view.
        items.setList(objects.subList(0, 5));
        // A new layout rebinds the rows, so the second row now has two filled cells and a third
        // that is not shown.
        layout(list);
        // A cell that is not visible is skipped even though its tag still names the sixth object,
        // so the result drops to five.
        assertEquals(objects.subList(0, 5), collector.collect(list));
    }

    @Test
    public void headlineListScrollSlidesMasterTabOutAndBack() {
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                FragmentHostActivity.intent(context, MasterTabFragment.class)).setup().get();
        // Drains the main looper so the nested child fragments and their list exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MasterTabFragment master = (MasterTabFragment) activity.getSupportFragmentManager().getFragments().get(0);
        HeadlineTabFragment headline = (HeadlineTabFragment) master.getChildFragmentManager().getFragments().get(0);
        NVListFragment listFragment = (NVListFragment) headline.getChildFragmentManager().getFragments().get(0);
        NVListView list = listFragment.getListView();
        // Replaces the list's contents with twenty 200 px rows so that scrolling 250 px is
        // possible.
        list.setAdapter(rows(200));
        new HeadlineTabScrollHelper(listFragment).attachListView(list);
        shadowOf(Looper.getMainLooper()).idle();
        View tab = master.getMasterTabTopOffset();
        HeadlineContainer container = headline.getHeadlineContentContainer();
        // Tab height and the headline's origin offset are read once as the baselines for every
        // later assertion.
        int height = tab.getHeight();
        int origin = headline.getHeadlineTopOriginOffset();
        // Before any scroll, the container's clip offset equals the origin.
        assertEquals(origin, container.getClipOffset());

        list.scrollListBy(250);
        // Advances the looper clock by 300 ms so a timed slide can finish before its end state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(-height, tab.getTranslationY(), 0f);
        assertEquals(0f, tab.getAlpha(), 0f);
        // In every state the clip offset equals the origin plus the tab's translation, so the
        // content edge follows the tab: here origin − height.
        assertEquals(origin - height, container.getClipOffset());

        list.scrollListBy(-210);
        // Scrolling back 210 of the 250 px leaves the tab 40 px up, and the clip offset is reduced
        // by the same 40.
        assertEquals(-40, tab.getTranslationY(), 0f);
        assertEquals(origin - 40, container.getClipOffset());
        list.scrollListBy(-40);
        // After the last 40 px the list is back at its start, the tab is at 0 and fully opaque,
        // and the clip offset is back at the origin.
        assertEquals(0f, tab.getTranslationY(), 0f);
        assertEquals(1f, tab.getAlpha(), 0f);
        assertEquals(origin, container.getClipOffset());

        // Without a master tab, the headline tab and its list stay put.
        activity = Robolectric.buildActivity(FragmentHostActivity.class,
                FragmentHostActivity.intent(context, HeadlineTabFragment.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        headline = (HeadlineTabFragment) activity.getSupportFragmentManager().getFragments().get(0);
        listFragment = (NVListFragment) headline.getChildFragmentManager().getFragments().get(0);
        list = listFragment.getListView();
        list.setAdapter(rows(200));
        new HeadlineTabScrollHelper(listFragment).attachListView(list);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollListBy(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Hosted directly, the headline tab keeps its origin clip offset after the same 250 px
        // scroll.
        assertEquals(headline.getHeadlineTopOriginOffset(), headline.getHeadlineContentContainer().getClipOffset());
    }
}
