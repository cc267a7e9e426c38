/*
 * Combines the URI input, surface output and video player interfaces into one type.
 */
package com.obnonor.lib.player2.video;

import com.obnonor.lib.player2.input.SixUriPlayer;
import com.obnonor.lib.player2.output.SixSurfacePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;

public interface SixUriSurfacePlayer extends SixUriPlayer, SixSurfacePlayer, SixVideoPlayer, SixPlayer {
	
}
