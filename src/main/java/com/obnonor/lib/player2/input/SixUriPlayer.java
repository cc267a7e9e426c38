/*
 * Lets a player take its input from a URI string.
 */
package com.obnonor.lib.player2.input;

public interface SixUriPlayer {
	public void setDataSource(String uri);
}
