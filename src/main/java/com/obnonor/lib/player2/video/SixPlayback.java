/*
 * Marker interface that adds nothing beyond SixPlayer.
 */
package com.obnonor.lib.player2.video;

public interface SixPlayback extends SixPlayer {
}
