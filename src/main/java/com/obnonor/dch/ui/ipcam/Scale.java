/*
 * Integer modes for how content is scaled to fit its view, passed to setContentScaleType.
 */
package com.obnonor.dch.ui.ipcam;

public interface Scale {
	public static final int AUTO = 0;
	public static final int FIT_HEIGHT = 1;
	public static final int FIT_WIDTH = 2;
	public static final int FIT_SCREEN_INSIDE = 3;
	public static final int FIT_SCREEN_CORP = 4;
}
