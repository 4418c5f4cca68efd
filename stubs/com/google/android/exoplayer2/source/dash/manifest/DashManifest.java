// Stand-in for the media-player library ExoPlayer's DashManifest, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2.source.dash.manifest;

public class DashManifest {
}
