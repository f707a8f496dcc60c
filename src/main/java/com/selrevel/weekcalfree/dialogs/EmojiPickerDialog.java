/*
 * Presents a grid of emoji, plus six tab buttons that switch between groups and a backspace
 * button. onCreateDialog inflates the layout and wires touch handling on the buttons. It then
 * builds the adapter and loads the group that holds the current emoji. _loadEmoticons refills the
 * adapter for a group. Each grid cell loads its drawable on a background thread, keeps it in
 * _cacheMap under a lock shared with the adapter's clear, then sets it on the UI thread in every
 * visible cell tagged with that emoji. A pick, or backspace as null, goes through selectedEmoji,
 * which records history, notifies the listener and dismisses.
 */
package com.selrevel.weekcalfree.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Emojis;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ValidFragment")
public class EmojiPickerDialog extends DialogFragment
{
	/**
	 * Optional; receives null when backspace is pressed.
	 */
	public OnEmojiPickerListener onEmojiPickerListener;
	/**
	 * Emoji drawn highlighted in the grid; kept across recreation through the Bundle.
	 */
	private String _selectedEmoji = null;
	private GridView _gridView;
	private _EmojiAdapter _adapter;
	/**
	 * Tabs sit at indexes 0 to 5 and double as group indexes; backspace is always last, at index
	 * 6.
	 */
	private ArrayList<ImageButton> _buttons;
	/**
	 * Index of the tab whose group is shown; _out uses it so the active tab keeps its highlight.
	 */
	private int _selectedGroup;
	/**
	 * Maps emoji to drawable; a key with a null value means a load is still running. Loader
	 * threads touch it, so every access locks on the map.
	 */
	private HashMap<String, Drawable> _cacheMap;
	
	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) _selectedEmoji = savedInstanceState.getString("emoji");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.emojipicker, (ViewGroup)getActivity().findViewById(R.id.emojipicker_rootlayout));
		builder.setView(layout);
		
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            	// User cancelled the dialog
            	dialog.dismiss();
			}
        });
		builder.setCancelable(true);
		// Cancelling empties the adapter, which also drops the drawable cache.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				_adapter.clear();
			}
		});
		
		_gridView = (GridView)layout.findViewById(R.id.emojipicker_gridView);
		_buttons = new ArrayList<ImageButton>();
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_tab1));
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_tab2));
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_tab3));
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_tab4));
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_tab5));
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_tab6));
		_buttons.add((ImageButton)layout.findViewById(R.id.emojipicker_backspace));
		
		// Each button gets its own listener instance, so _rect and _isOver are tracked per button.
		for (final ImageButton btn : _buttons)
		{
			btn.setOnTouchListener(new View.OnTouchListener()
			{
				private Rect _rect;
				private boolean _isOver = true;
				
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							_isOver = true;
							// Bounds are stored in parent coordinates at touch-down, for later
							// comparison during moves.
							_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
							break;
						case MotionEvent.ACTION_UP:
							// A release after the finger slid off the button is consumed and does
							// nothing.
							if (!_isOver) return(true);
							if (v.equals(layout.findViewById(R.id.emojipicker_backspace)))
							{
								selectedEmoji(null);
							} else
							{
								// The tab's position in _buttons is the group index passed on.
								_loadEmoticons(_buttons.indexOf(v));
							}
							break;
						case MotionEvent.ACTION_MOVE:
							// getX and getY are relative to the view, so adding its left and top
							// converts them to parent coordinates; a touch at x 30 on a button at
							// left 100 is tested at 130.
							if (!_rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) _out(v);
							else _over(v);
							break;
						case MotionEvent.ACTION_CANCEL:
							_out(v);
							break;
					}					
					// Returning false lets the button's default touch handling run as well.
					return(false);
				}
				
				private void _over(View v)
				{
					_isOver = true;
					v.setBackgroundColor(getResources().getColor(R.color.selection));
				}
				
				private void _out(View v)
				{
					_isOver = false;
					if (v.equals(layout.findViewById(R.id.emojipicker_backspace)))
					{
						v.setBackgroundColor(getResources().getColor(R.color.border));
					} else
					{
						// The active tab is not reset to white when the finger leaves it.
						if (_selectedGroup != _buttons.indexOf(v))
							v.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
			});
		}
		
		// The adapter must exist before _loadEmoticons, which clears and fills it.
		_adapter = new _EmojiAdapter(_selectedEmoji, this);
		_loadEmoticons(Emojis.getGroupIndexFromEmoji(_selectedEmoji));
		_gridView.setAdapter(_adapter);
		
		return(builder.create());
	}
	
	public void selectedEmoji(String emoji)
	{
		// Backspace's null is not added to history, but it still reaches the listener.
		if (emoji != null) Emojis.addToHistory(emoji);
		if (onEmojiPickerListener != null) onEmojiPickerListener.onEmojiPicked(emoji);
		dismiss();
	}

	/**
	 * The cache is created here, and the no-argument constructor delegates with null, so _cacheMap
	 * is never null.
	 */
	public EmojiPickerDialog(String emoji)
	{
		super();
		_selectedEmoji = emoji;
		_cacheMap = new HashMap<String, Drawable>();
	}

	public EmojiPickerDialog()
	{
		this(null);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("emoji", _selectedEmoji);
	}

	private void _loadEmoticons(int groupIndex)
	{
		_selectedGroup = groupIndex;

		// Clearing also empties the cache, so drawables reload on the next display; a loader still
		// running for a removed key will not store its result.
		_adapter.clear();
		_gridView.scrollTo(0, 0);

		int i = 0;
		for (ImageButton btn : _buttons)
		{
			// The last button, backspace, is skipped; for group 2, tab 2 gets the selection colour
			// and tabs 0, 1 and 3 to 5 become transparent.
			if (i != _buttons.size() - 1) btn.setBackgroundColor(getResources().getColor(i == groupIndex ? R.color.selection : R.color.transparent));
			i++;
		}		
		
		// The group is looked up by position in Emojis.getGroups(), so tab order must match that
		// list.
		for (String emoji : Emojis.getEmojisByGroup(Emojis.getGroups().get(groupIndex)))
		{
			_adapter.add(emoji);
		}
		_adapter.notifyDataSetChanged();
	}
	
	class _EmojiAdapter extends BaseAdapter
	{
		/**
		 * Emoji drawn with the selection colour when its cell is bound.
		 */
		private String _emoji = null;
		private ArrayList<String> _items = new ArrayList<String>();
		private EmojiPickerDialog _dialog;
		
		public _EmojiAdapter(String emoji, EmojiPickerDialog dialog)
		{
			super();
			_dialog = dialog;
			_emoji = emoji;
		}
		
		public int getCount()
		{
			return(_items.size());
		}

		public void add(String emoji)
		{
			_items.add(emoji);
		}
		
		public void clear()
		{
			synchronized (_cacheMap)
			{
				_cacheMap.clear();
			}
			_items.clear();
		}

		public Object getItem(int position)
		{
			return(null);
		}

		public long getItemId(int position)
		{
			return(0);
		}

		public View getView(int pos, View view, ViewGroup parent)
		{
			final ImageButton finalBtn;
			// A recycled cell arrives as view and is rebound below; only new cells get a touch
			// listener.
			ImageButton btn = (ImageButton)view;
			final String emoji = _items.get(pos);
			if (btn == null)
			{
				btn = new ImageButton(_dialog.getActivity());
				btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
				btn.setPadding(10, 2, 10, 2);
				btn.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.setBackgroundColor(getResources().getColor(R.color.selection));
						else if (event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							// On cancel the highlight is removed unless the cell shows the
							// selected emoji.
							if (!v.getTag().equals(_emoji))
								v.setBackgroundColor(Color.WHITE);
						} else if (event.getAction() == MotionEvent.ACTION_UP) 
						{
							// The emoji is read from the tag at release time, because a recycled
							// button may have been rebound to another emoji.
							_dialog.selectedEmoji((String)v.getTag());
						}
						return(false);
					}
				});
			}
			// The tag ties the button to its current emoji, for both the touch listener and the
			// loader thread's cell lookup.
			btn.setTag(emoji);
			if (emoji.equals(_emoji))
				btn.setBackgroundColor(getResources().getColor(R.color.selection));
			else
				btn.setBackgroundColor(Color.WHITE);
			
			finalBtn = btn;
			final boolean cached;
			final Drawable cachedDrawable;
			// Checking and marking the key under one lock means only the first bind of an uncached
			// emoji starts a thread; later binds get the null placeholder until it finishes.
			synchronized (_cacheMap)
			{
				cached = _cacheMap.containsKey(emoji);
				cachedDrawable = _cacheMap.get(emoji);
				if (!cached) _cacheMap.put(emoji, null);
			}
			if (cached)
			{
				btn.setImageDrawable(cachedDrawable);
			} else
			{
				// Clears the image a recycled button showed for its previous emoji.
				finalBtn.setImageDrawable(null);
                new Thread()
				{
                	public void run()
                	{
						final Drawable drawable = Emojis.getEmojiDrawable(emoji);
						synchronized (_cacheMap)
						{
							// The result is stored only if the key is still present; after a clear
							// it is not cached, but it is still applied to visible cells.
							if (_cacheMap.containsKey(emoji)) _cacheMap.put(emoji, drawable);
						}
                		((Activity)_gridView.getContext()).runOnUiThread(new Runnable()
                		{
                			public void run()
                			{
                				// Matches visible cells by tag rather than holding the button,
                				// since the cell may by now show a different emoji.
                				for (int i = 0; i < _gridView.getChildCount(); i++)
                				{
                					View child = _gridView.getChildAt(i);
                					if (emoji.equals(child.getTag())) ((ImageButton)child).setImageDrawable(drawable);
                				}
                			}
                		});
                	}
				}.start();
			}
			return(btn);
		}
	}
	
	public interface OnEmojiPickerListener
	{
		public void onEmojiPicked(String emoji);
	}
	
}
