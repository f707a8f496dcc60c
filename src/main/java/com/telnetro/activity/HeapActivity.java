/*
 * Activity base class that adds itself to ActivityHeap in onCreate and removes itself from the
 * heap when finish is called.
 */
package com.telnetro.activity;

import android.app.Activity;
import android.os.Bundle;

public class HeapActivity extends Activity {
    protected Activity self;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        self = this;

        ActivityHeap.add(this);
    }
	
	@Override
	public void finish() {
        super.finish();

        self = null;
        ActivityHeap.clear(this);
	}
}
