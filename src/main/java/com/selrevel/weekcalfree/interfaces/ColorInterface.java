/*
 * Contract for a color item holding a `ColorModel` and a selected state.
 */
package com.selrevel.weekcalfree.interfaces;

import com.selrevel.weekcalfree.models.ColorModel;

public interface ColorInterface {
	public void setSelected(boolean selected);
	public void setColorModel(ColorModel cm);
}
