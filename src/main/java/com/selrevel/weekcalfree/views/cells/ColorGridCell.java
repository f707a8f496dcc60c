/*
 * Draws a color swatch cell for a grid, with a small name label across the top and, below it, a
 * filled color block with a light highlight, a darker lower shade, and a gray and white frame when
 * selected. setColorModel and setSelected only store state and call invalidate. onDraw then reads
 * _color, _selected and the label text to repaint. The cell's height is a third of the screen
 * width less 40 pixels, so three cells fit side by side.
 */
package com.selrevel.weekcalfree.views.cells;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.ColorInterface;
import com.selrevel.weekcalfree.models.ColorModel;
import com.telnetro.providers.calendars.ESCalendarEvent;

public class ColorGridCell extends FrameLayout implements ColorInterface {

    private int _color;
    private TextView _txt;
    private boolean _selected;

    public ColorGridCell (Context context) {
        super(context);
        // ViewGroups skip onDraw by default, so without this the swatch would never be painted.
        setWillNotDraw(false);

        // Integer division, for example a screenWidth of 1080 gives (1080 - 40) / 3 = 346 pixels
        // of height.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (Globals.screenWidth-40) / 3));

        _selected = false;

        _txt = new TextView(context);
        _txt.setTextSize(12);
        _txt.setPadding(10, 5, 2, 0);
        FrameLayout.LayoutParams params;
        // The label spans the full width in a fixed 60-pixel strip at the top and sits over the
        // painted swatch.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60);
        addView(_txt, params);
    }

    // ColorInterface
    @Override
    public void setColorModel(ColorModel color){
        _txt.setText(color.name);

        _color = color.color;
        _txt.setTextColor(Color.WHITE);
        // White text with a gray shadow one pixel above keeps the name readable over light or dark
        // swatch colors.
        _txt.setShadowLayer(0.5f, 0, -1, Color.GRAY);
        // The color exists only in onDraw, so the view must redraw to show it.
        invalidate();
    }

    @Override
    public void setSelected(boolean selected){
        _selected = selected;
        invalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        Paint p;

        // Nothing is painted when the color is NO_COLOR, so only the label remains.
        if(_color != ESCalendarEvent.NO_COLOR){
            // The three rectangles nest inside the clip bounds, for example clip 0,0,100,100 gives
            // outer 1,1,98,98, border 4,4,94,94 and fill 7,7,92,92, so the fill never overlaps the
            // selection frame.
            Rect rect = canvas.getClipBounds();
            Rect outerRect = new Rect(rect.left+1, rect.top+1, rect.right-2, rect.bottom-2);
            Rect innerRectBorder = new Rect(rect.left+4, rect.top+4, rect.right-6, rect.bottom-6);
            Rect innerRectFill = new Rect(rect.left+7, rect.top+7, rect.right-8, rect.bottom-8);

            if(_selected){
                Log.i("weekcal", "selected: withColor: " + _txt.getText());
                Paint p1 = new Paint();
                p1.setStyle(Paint.Style.STROKE);
                p1.setStrokeWidth(2);
                p1.setColor(Color.GRAY);

                Paint p2 = new Paint();
                p2.setStyle(Paint.Style.STROKE);
                p2.setStrokeWidth(5);
                p2.setColor(Color.WHITE);

                // Gray outer stroke first, then the wider white stroke just inside it, forming a
                // two-tone frame around the fill.
                canvas.drawRect(outerRect, p1);
                canvas.drawRect(innerRectBorder, p2);
            }

            p = new Paint();
            p.setColor(_color);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(innerRectFill, p);

            // Gradient
            LinearGradient gradient = new LinearGradient(innerRectFill.left, innerRectFill.top, innerRectFill.left, (innerRectFill.bottom / 2), Color.argb(85, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP);
            p.setDither(false);
            p.setShader(gradient);
            canvas.drawRect(innerRectFill, p);

            // Shade pass over the same rectangle: black grows from transparent at half the bottom
            // coordinate to alpha 42 at the bottom edge, drawn on top of the color and highlight.
            LinearGradient gradient2 = new LinearGradient(innerRectFill.left, innerRectFill.bottom / 2, innerRectFill.left, innerRectFill.bottom, Color.argb(0, 0, 0, 0), Color.argb(42, 0, 0, 0), Shader.TileMode.CLAMP);
            p.setShader(gradient2);
            canvas.drawRect(innerRectFill, p);
        }
    }

}
