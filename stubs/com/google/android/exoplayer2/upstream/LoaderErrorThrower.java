// Stand-in for the media-player library ExoPlayer's LoaderErrorThrower, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2.upstream;

public class LoaderErrorThrower {
}
