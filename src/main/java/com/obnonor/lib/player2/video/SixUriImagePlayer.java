/*
 * One player type that combines URI input, Bitmap output, video size queries and start/stop
 * control.
 */
package com.obnonor.lib.player2.video;

import com.obnonor.lib.player2.input.SixUriPlayer;
import com.obnonor.lib.player2.output.SixImagePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;

public interface SixUriImagePlayer extends SixUriPlayer, SixImagePlayer, SixVideoPlayer, SixPlayer {

}
