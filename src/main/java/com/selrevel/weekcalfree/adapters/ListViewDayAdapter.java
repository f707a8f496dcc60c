package com.selrevel.weekcalfree.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrevel.weekcalfree.interfaces.ListItemInterface;

import java.util.ArrayList;

/**
 * Mixes header and item rows. Each item reports its own view type and builds its own view, so the
 * adapter holds no layout logic.
 */
public class ListViewDayAdapter extends BaseAdapter {
	public static int TYPE_LIST_HEADER = 0;
	public static int TYPE_LIST_ITEM = 1;
	
	/** The _items. */
	private ArrayList<ListItemInterface> _items = new ArrayList<ListItemInterface>();
	
	/** The _context. */
	private Context _context;
	
	/**
	 * Instantiates a new list view day adapter.
	 *
	 * @param context the context
	 */
	public ListViewDayAdapter(Context context){
		_context = context;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return _items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public ListItemInterface getItem(int position) {
		return _items.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return _items.get(position).getViewType();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids never tell rows apart.
		return 0;
	}
	
	/**
	 * Add.
	 *
	 * @param newItem the new item
	 */
	public void add(ListItemInterface newItem) {
		_items.add(newItem);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View currentView = null;
		
		ListItemInterface item = _items.get(position);
		// The item decides whether convertView can be reused or a new view must be inflated.
		currentView = item.getView(_context, convertView);

		return currentView;
	}
	
	/**
	 * Clear.
	 */
	public void clear() {
		_items.clear();
	}
}
