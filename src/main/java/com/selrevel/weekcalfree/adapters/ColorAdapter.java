/*
 * Lists ColorModel entries and builds each row reflectively from viewClass, which must have a
 * public constructor taking a Context and implement ColorInterface. The row at index _selected is
 * marked as selected; _selected starts at 0, so the first entry is selected until setSelected is
 * called.
 */
package com.selrevel.weekcalfree.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrevel.weekcalfree.interfaces.ColorInterface;
import com.selrevel.weekcalfree.models.ColorModel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ColorAdapter extends BaseAdapter {
	private ArrayList<ColorModel> _items = new ArrayList<ColorModel>();
	private Context _context;
	private int _selected;
	
	public Class<?> viewClass;
		
	public void clear() {
		_items.clear();
	}

		public void setArray(ArrayList<ColorModel> array) {
			_items.clear();
			// Holds a shallow clone, so later adds or removes on the caller's list do not change
			// this adapter, but the ColorModel objects are shared.
			_items = (ArrayList<ColorModel>) array.clone();
		}

		public int getSelected() {
			return _selected;
		}

		public void setSelected(int newSelected) {
			_selected = newSelected;
		}
	
		public ColorAdapter(Context Context) {
			super();
			_context = Context;
		}
	
		@Override
		public int getCount() {
			return _items.size();
		}
	
		@Override
		public Object getItem(int position) {
			return _items.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ColorModel entry = _items.get(position);

			if (convertView == null) {
			    try{
			        // Looks up a public constructor taking one Context. If viewClass has none,
			        // creation fails and convertView stays null.
			        Constructor<?> constr = viewClass.getConstructor(new Class[] {Context.class });
			        convertView = (ViewGroup)constr.newInstance(new Object[] { _context });
			    } catch(Exception e){}
			}

			((ColorInterface)convertView).setColorModel(entry); 
			
			// Every bind sets the selected flag either way, so a recycled row does not keep the
			// highlight of its previous item.
			if(position == _selected) {
				((ColorInterface)convertView).setSelected(true); 
			} else {
				((ColorInterface)convertView).setSelected(false); 
			}
	
			return convertView;
		}
	
		public void add(ColorModel entry) {
			_items.add(entry);
		}
}
