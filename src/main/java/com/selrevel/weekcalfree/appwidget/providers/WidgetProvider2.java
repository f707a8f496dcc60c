/*
 * Inherits all of WidgetProvider's behaviour unchanged, under a distinct class name.
 */
package com.selrevel.weekcalfree.appwidget.providers;

import com.selrevel.weekcalfree.appwidget.WidgetProvider;

public class WidgetProvider2 extends WidgetProvider {}
