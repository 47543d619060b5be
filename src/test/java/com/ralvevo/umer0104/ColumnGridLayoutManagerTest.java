/*
 * Tests ColumnGridLayoutManager: it keeps its requested column count in portrait and widens it to
 * fill a landscape screen. Each case sets the device qualifiers, attaches a RecyclerView that uses
 * the manager to a fresh activity, lets the main looper run layout, and then reads the span count.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private RecyclerView recycler;

    /**
     * Sets the qualifiers before it builds the activity, so the activity gets that configuration.
     * It asks for 2 columns and idles the main looper so layout runs before getSpanCount is read.
     * The recycler is kept in a field so a test can attach it again.
     */
    private int columnsOn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recycler = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();
        return layoutManager.getSpanCount();
    }

    @Test
    public void keepsTheCountInPortraitAndFitsTheWidthInLandscape() {
        // A 320dp portrait width keeps the requested 2 columns, while a 470dp landscape width is
        // expected to give 3.
        assertEquals(2, columnsOn("w320dp-h470dp-port-mdpi"));
        assertEquals(3, columnsOn("w470dp-h320dp-land-mdpi"));
    }

    @Test
    public void keepsTheCountWhenTheViewIsAttachedAgain() {
        assertEquals(3, columnsOn("w470dp-h320dp-land-mdpi"));
        final Activity activity = (Activity) recycler.getContext();

        // Swaps in another view and then attaches the same recycler again, which runs layout a
        // second time on the manager that is already widened.
        activity.setContentView(new View(activity));
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();

        // The count must stay at 3, so attaching again must not widen an already widened count
        // once more.
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
