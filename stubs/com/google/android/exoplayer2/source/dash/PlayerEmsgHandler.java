// Stand-in for the media-player library ExoPlayer's PlayerEmsgHandler and its nested PlayerTrackEmsgHandler, which DashChunkSource names; nothing calls them.
package com.google.android.exoplayer2.source.dash;

public class PlayerEmsgHandler {
    public static class PlayerTrackEmsgHandler {
    }
}
