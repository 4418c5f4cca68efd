// Stand-in for the media-player library ExoPlayer's BaseUrlExclusionList, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2.source.dash;

public class BaseUrlExclusionList {
}
