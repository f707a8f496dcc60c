/*
 * Feeds ESCalendarEvent items to a list and shows each one in an AgendaViewEventView. add and
 * clear change the backing list without notifying, so callers must call notifyDataSetChanged after
 * filling it.
 */
package com.selrevel.weekcalfree.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrevel.weekcalfree.events.CalendarEventListener;
import com.selrevel.weekcalfree.widgets.agendaview.AgendaViewEventView;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.ArrayList;

public class AgendaViewDayViewAdapter extends BaseAdapter {
        private Context _context;
        /**
         * Copied only into rows created in getView, so it must be set before the list first draws;
         * recycled rows keep whatever listener they got when they were built.
         */
        public CalendarEventListener event;
        
		public void clear() {
        	_items.clear();
		}

		static class ViewHolder {
            AgendaViewEventView eventView;
        }

        private ArrayList<ESCalendarEvent> _items;

        public AgendaViewDayViewAdapter(Context Context) {
                super();
                _context = Context;
                _items = new ArrayList<ESCalendarEvent>();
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
                // Every item reports id 0.
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                ESCalendarEvent entry = _items.get(position);

                // A row is built only when none is recycled. Each call then rebinds the event for
                // the current position.
                if (convertView == null) {
                        convertView = new AgendaViewEventView(_context);

                        // Set listeners
                        ((AgendaViewEventView) convertView).event = event;
                }

                ((AgendaViewEventView) convertView).setCalendarEvent(entry);
              
                return convertView;
        }

        public void add(ESCalendarEvent entry) {
                _items.add(entry);
        }
}
