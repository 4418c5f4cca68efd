// Stand-in for the media-player library ExoPlayer's Format, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2;

public class Format {
}
