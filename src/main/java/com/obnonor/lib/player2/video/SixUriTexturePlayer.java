/*
 * One player type that combines URI input, SurfaceTexture output, video size queries and
 * start/stop control.
 */
package com.obnonor.lib.player2.video;

import com.obnonor.lib.player2.input.SixUriPlayer;
import com.obnonor.lib.player2.output.SixTexturePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;

public interface SixUriTexturePlayer extends SixUriPlayer, SixTexturePlayer, SixVideoPlayer, SixPlayer {

}
