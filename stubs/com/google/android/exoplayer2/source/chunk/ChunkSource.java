// Stand-in for the media-player library ExoPlayer's ChunkSource, which DashChunkSource names; nothing calls it.
package com.google.android.exoplayer2.source.chunk;

public interface ChunkSource {
}
