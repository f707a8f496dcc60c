/*
 * Checks that FixedFragmentStatePagerAdapter gives a fresh page no saved state from the page it
 * replaces. A ViewPager first shows WeekPage fragments, which write into their saved state. The
 * adapter then switches to MonthPage and reports every item as gone. The test asserts that the new
 * page at position 2 gets a null savedInstanceState in onCreateView.
 */
package android.support.v4.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FixedFragmentStatePagerAdapterTest {

	/** A page that saves some state, like a week view's scroll position. */
	public static class WeekPage extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new FrameLayout(inflater.getContext());
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// The bundle is not empty, so a MonthPage wrongly handed it would see a non-null
			// savedInstanceState.
			outState.putString("page", "week");
		}
	}

	public static class MonthPage extends Fragment {
		Bundle created;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Null here means the page started without restored state, which is what the final
			// assert checks.
			created = savedInstanceState;
			return new FrameLayout(inflater.getContext());
		}
	}

	static class Pages extends FixedFragmentStatePagerAdapter {
		boolean month = false;

		Pages(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 5;
		}

		public Fragment getItem(int position) {
			return month ? new MonthPage() : new WeekPage();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every item makes notifyDataSetChanged drop and recreate
			// all pages, so changing month swaps the page type in place.
			return POSITION_NONE;
		}
	}

	@Test
	public void aPageOfAnotherViewTypeStartsWithoutTheOldPagesState() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setId(1);
		activity.setContentView(pager);
		Pages pages = new Pages(activity.getSupportFragmentManager());
		pager.setAdapter(pages);
		pager.setCurrentItem(2, false);
		// Runs the pending main-looper work so the pager has built its pages before the check.
		ShadowLooper.idleMainLooper();
		assertEquals(WeekPage.class, pages.instantiateItem(pager, 2).getClass());

		pages.month = true;
		pages.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();

		MonthPage page = (MonthPage) pages.instantiateItem(pager, 2);
		assertNull(page.created);
	}
}
