package com.zalterix.nvplayer;

/**
 * A video player of the app; see NVExoPlayer.
 */
public interface INVPlayer {
}
