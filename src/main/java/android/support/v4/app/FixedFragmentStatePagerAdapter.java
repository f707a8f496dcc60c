package android.support.v4.app;

import android.view.ViewGroup;

import java.util.HashSet;

/**
 * The support library's FragmentStatePagerAdapter, fixed for adapters whose getItemPosition
 * returns POSITION_NONE to replace every page, possibly by a fragment of another class (the week
 * view by the month view, say). The stock adapter keeps each removed page's saved state by position
 * and hands it to whatever fragment comes next at that position; here a page replaced through
 * notifyDataSetChanged() starts without the old page's state.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	private boolean _replacingPages = false;
	/** Positions whose saved state belongs to a replaced page. */
	private final HashSet<Integer> _staleStates = new HashSet<Integer>();

	public FixedFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public void notifyDataSetChanged() {
		// The pager removes the replaced pages from inside this call.
		_replacingPages = true;
		try {
			super.notifyDataSetChanged();
		} finally {
			_replacingPages = false;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// A page merely scrolled out of reach keeps its state for when it comes back.
		if (_replacingPages) _staleStates.add(position);
		else _staleStates.remove(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// A fragment not added yet was just made by getItem, and the old page's state was given to it.
		if (_staleStates.remove(position) && !fragment.isAdded()) fragment.setInitialSavedState(null);
		return fragment;
	}
}
