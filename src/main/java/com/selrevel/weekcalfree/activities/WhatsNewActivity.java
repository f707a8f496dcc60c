/*
 * Shows a series of drawable images one at a time: previous and next buttons move an index through
 * a list of drawable names, and a close button ends the activity. An UPDATE boolean extra swaps in
 * the shorter update list before any image is shown. The first image is loaded only after the
 * first layout pass, because index 0 overlays two share buttons whose size and position are scaled
 * from the image view's measured height. _next finishes the activity when pressed on the last
 * image, and _previous and _next keep the button label and enabled state in step with _index.
 */
package com.selrevel.weekcalfree.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.widgets.ActionbarButton;

/**
 * What's new screen
 *
 */
public class WhatsNewActivity extends Activity {
    
    /**
     * Intent extra key, read in onCreate as a boolean; when true, the update image list is shown.
     */
    public static String UPDATE = "update";
    /**
     * Position in _images of the image on screen; _previous and _next keep it between 0 and
     * _images.length - 1.
     */
    private int _index = 0;
    private ActionbarButton _prevButton;
    private ActionbarButton _nextButton;
    private ImageView _imageView;
    
    /**
     * Drawable names without the drawable/ prefix, looked up by name in _loadImage.
     */
    private String[] _images = new String[] {
        "img_whatsnew_1",
        "img_whatsnew_store",
        "img_whatsnew_2",
        "img_whatsnew_3",
        "img_whatsnew_5",
    };

    private String[] _updateImages = new String[] {
        "img_whatsnew_update",
        "img_whatsnew_store"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whatsnew);

        // Registers the activity in the shared ActivityHelper list; onDestroy removes it again.
        ActivityHelper.activities.add(this);
        
        // check update
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(WhatsNewActivity.UPDATE)) {
            // Swapped before any image is loaded, so _index counts through the two update images
            // instead.
            _images = _updateImages;
        }

        _prevButton = (ActionbarButton) findViewById(R.id.whatsnew_previous);
        _nextButton = (ActionbarButton) findViewById(R.id.whatsnew_next);
        _imageView = (ImageView) findViewById(R.id.whatsnewImage);
        
        
        ImageButton closeButton = (ImageButton) findViewById(R.id.whatsnewCloseButton);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        _prevButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Together with setEnabled(_index > 0) in _previous, this guard keeps _index from
                // going below zero.
                if (_prevButton.isEnabled()) {
                    _previous();
                }
            }
        });
        
        _nextButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                _next();
            }
        });
        
        findViewById(R.id.whatsnew_buttons_0_twitter).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tweet text is a format string filled with the device model; the app URI is
                // tried first, and the web URL is opened when starting the app intent throws.
                String msg = String.format(getString(R.string.tweet_message), android.os.Build.MODEL);

                try {
                    Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://post?message="+msg));
                    startActivity(twitterIntent);
                } catch (Exception ex) {
                    Intent webTwitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text="+msg));
                    startActivity(webTwitterIntent);
                }
            }
        });

        findViewById(R.id.whatsnew_buttons_0_facebook).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {    
                try {
                    // If starting the page URI throws, the catch opens the web page instead.
                    Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    startActivity(fbIntent);
                } catch (Exception ex) {
                    Intent webFbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleAppPage"));
                    startActivity(webFbIntent);
                }
            }
        });
        
        ViewTreeObserver vto = _imageView.getViewTreeObserver();
        // Before layout the image view's height is 0, which would make every scaled button size 0,
        // so the first _loadImage waits for a layout pass.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
              ViewTreeObserver obs = _imageView.getViewTreeObserver(); 
              
              // The listener removes itself so it runs once; removeOnGlobalLayoutListener exists
              // from Jelly Bean on, and older releases only have removeGlobalOnLayoutListener.
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                  obs.removeOnGlobalLayoutListener(this);
              } else {
                  obs.removeGlobalOnLayoutListener(this);
              }
              
              _loadImage();
            }
        });
    }
    
    private void _previous() {
        _index--;
        // Stepping back always leaves a later image, so the label goes back to next even if it
        // read close.
        _nextButton.setText(getResources().getString(R.string.next));
        
        
        _prevButton.setEnabled(_index > 0);
        _loadImage();
    }
    
    private void _next() {
        // Pressing on the last image closes the screen; e.g. with five images, index 3 to 4 turns
        // the label to close and the following press finishes.
        if (_index == _images.length - 1) {
            finish();
        } else {
            _prevButton.setEnabled(true);
            _index++;
            
            if (_index == _images.length - 1) {
                _nextButton.setText(getResources().getString(R.string.close));
            }
            
            _loadImage();
        }
    }
    
    
    
    private void _loadImage() {
        // No leading "@": Android skips it, but the host's resource lookup does not.
        String drawable = "drawable/" + _images[_index];
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        int imageResource = getResources().getIdentifier(drawable, null, getPackageName());
        _imageView.setImageResource(imageResource);
        
        if (_index == 0) {
            findViewById(R.id.whatsnew_buttons_0).setVisibility(View.VISIBLE);
            
            // perc is the view height divided by 806, and every size below is scaled by it; e.g. a
            // 403 px view gives perc 0.5, 32 px buttons, a top margin of 240, a Facebook left
            // margin of 16 + 6 = 22 and a Twitter right margin of 16 + 3.5 = 19 after truncation.
            float perc = _imageView.getHeight() / 806.0f;
            
            Button btnTwitter = (Button) findViewById(R.id.whatsnew_buttons_0_twitter);
            Button btnFacebook = (Button) findViewById(R.id.whatsnew_buttons_0_facebook);
            
            FrameLayout.LayoutParams lpT = (android.widget.FrameLayout.LayoutParams) btnTwitter.getLayoutParams();
            FrameLayout.LayoutParams lpF = (android.widget.FrameLayout.LayoutParams) btnFacebook.getLayoutParams();
            // Both buttons become squares of the same side, and the side margins add half that
            // side (integer division) to a scaled gap.
            lpT.width = lpT.height = lpF.height = lpF.width = (int) (64.0f * perc);
            lpT.topMargin = lpF.topMargin = (int) (481.0f * perc);
            lpF.leftMargin = (int)((lpF.width / 2) + (12.0f * perc));
            lpT.rightMargin = (int)((lpF.width / 2) + (7.0f  * perc));
            
            btnTwitter.setLayoutParams(lpT);
            btnFacebook.setLayoutParams(lpF);
            
        } else {
            // Every image after the first hides the button row.
            findViewById(R.id.whatsnew_buttons_0).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        ActivityHelper.remove(this);
        super.onDestroy();
    }
}
