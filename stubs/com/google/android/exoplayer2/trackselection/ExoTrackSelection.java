// Stand-in for the media-player library ExoPlayer's ExoTrackSelection, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2.trackselection;

public class ExoTrackSelection {
}
