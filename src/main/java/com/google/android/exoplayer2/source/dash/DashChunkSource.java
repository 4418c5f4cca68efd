/*
 * Declares a chunk source that can be changed while in use, either by a new track selection or by
 * a new manifest together with the index of the period to read in it. Its Factory builds one from
 * the manifest, a period index, adaptation set indices, a track selection and further playback
 * settings.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import java.util.List;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.analytics.PlayerId;

/**
 * Adds methods updateTrackSelection and updateManifest to ChunkSource; Factory.createDashChunkSource
 * builds instances from thirteen arguments.
 */
public interface DashChunkSource extends ChunkSource {

  void updateTrackSelection(ExoTrackSelection trackSelection);

  /**
   * newPeriodIndex is read against newManifest, not against the manifest the source was built
   * with.
   */
  void updateManifest(DashManifest newManifest, int newPeriodIndex);

  interface Factory {

    DashChunkSource createDashChunkSource(
        LoaderErrorThrower manifestLoaderErrorThrower,
        DashManifest manifest,
        BaseUrlExclusionList baseUrlExclusionList,
        int periodIndex,
        int[] adaptationSetIndices,
        ExoTrackSelection trackSelection,
        int trackType,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
        TransferListener transferListener,
        PlayerId playerId);
  }
}
