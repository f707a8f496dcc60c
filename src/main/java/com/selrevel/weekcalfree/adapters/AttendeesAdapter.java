/*
 * Lists event attendees from the public attendees field, one inflated row each with email, name
 * and a delete button. The delete button is hidden on the row whose attendee reports isMe.
 * Deleting removes the entry from the list the caller assigned, so the caller's list changes too.
 */
package com.selrevel.weekcalfree.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.telnetro.providers.calendars.ESCalendarEventAttendee;

import java.util.ArrayList;

public class AttendeesAdapter extends BaseAdapter {
private Activity _activity;
	
	public AttendeesAdapter(Activity activity) {
		_activity = activity;
	}
	
	// Properties
	public ArrayList<ESCalendarEventAttendee> attendees = null;
	
	@Override
	public int getCount() {
		// attendees must be assigned before the list asks for a count.
		return attendees.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		ESCalendarEventAttendee attendee = attendees.get(position);

		LayoutInflater inflater = _activity.getLayoutInflater();
		row = convertView;

		if(row == null)
		{
            // The click handler is attached once, when the row is inflated. It reads the position
            // from the button tag at click time, so a recycled row deletes the item it currently
            // shows.
            row = inflater.inflate(R.layout.attendeelist, null);
            ImageButton attendeeDelete = (ImageButton) row.findViewById(R.id.attendeeDelete);
            attendeeDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());
                    delete(pos);
                    notifyDataSetChanged();
                }
            });
		}

        ImageButton btnDelete = (ImageButton) row.findViewById(R.id.attendeeDelete);
        btnDelete.setVisibility(attendee.isMe() ? View.GONE : View.VISIBLE);
        // The position is stored as a string and parsed back in the click handler; rewriting it on
        // every bind keeps recycled rows pointing at their current item.
        btnDelete.setTag(position + "");

        TextView email = (TextView) row.findViewById(R.id.attendeeEmail);
        email.setText(attendee.email);

        TextView name = (TextView) row.findViewById(R.id.attendeeName);
        name.setText(attendee.name);

        return row;
	}

    /**
     * ArrayList.remove(int) shifts later attendees down one place. The notifyDataSetChanged in the
     * click handler rebinds the rows, which retags their buttons with the new positions.
     */
    public void delete(int position) {
        attendees.remove(position);
    }

}
