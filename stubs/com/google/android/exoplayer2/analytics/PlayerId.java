// Stand-in for the media-player library ExoPlayer's PlayerId, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2.analytics;

public class PlayerId {
}
