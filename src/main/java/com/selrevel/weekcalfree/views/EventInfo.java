/*
 * Fragment that inflates the eventinfo layout and returns it, keeping the view in fragmentView. It
 * binds no data and adds no listeners, and both constructors leave it in the same state.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrevel.weekcalfree.R;

@SuppressLint("ValidFragment")
public class EventInfo extends Fragment {
	
private View fragmentView;

public EventInfo(){}
public EventInfo(int position){
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
        fragmentView = inflater.inflate(R.layout.eventinfo, container, false);
		return fragmentView;
		
	}

}
