package unnamed;

import android.util.Pair;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.h0;
import com.google.android.exoplayer2.source.i0;

import java.util.Arrays;

/**
 * A track selector whose selections are dependent on the capabilities of the renderers.
 */
public abstract class TrackSelector extends SampleRenderer {

    /**
     * Stays null until handleMessage supplies mapping info.
     */
    public MappedTrackInfo currentMappedInfo;

    @Override
    public final void enableStreams(i0 streams, boolean[] trackEnabled) {
        if (currentMappedInfo != null) {
            // Enabled states that arrive before any mapping info are dropped.
            currentMappedInfo.updateTrackEnabledState(streams, trackEnabled);
        }
    }

    /**
     * Returns the {@link MappedTrackInfo} for the current selection, or null if none has been set.
     */
    public final MappedTrackInfo getCurrentMappedInfo() {
        return currentMappedInfo;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The extracted {@link MappedTrackInfo} can be retrieved by subsequent calls to {@link
     * #getCurrentMappedInfo}.
     *
     * @param info A {@link MappedTrackInfo} to extract.
     */
    @Override
    public final void handleMessage(Object info) {
        if (info != null) {
            MappedTrackInfo trackInfo = (MappedTrackInfo) info;
            // Groups also known to the previous info keep their enabled flag. Groups new to this
            // mapping start enabled.
            if (currentMappedInfo != null) {
                trackInfo.copyTrackEnabledFrom(currentMappedInfo);
            }
        }
        // A null message clears the current mapping info.
        currentMappedInfo = (MappedTrackInfo) info;
    }

    @Override
    public final TrackSelectorResult selectTracks(
            com.google.android.exoplayer2.n0[] rendererCapabilities,
            i0 trackGroups,
            com.google.android.exoplayer2.source.r.b periodId,
            com.google.android.exoplayer2.u0 timeline)
            throws ExoPlaybackException {
        // Structures into which data will be written during the selection. The extra item at the end
        // of each array is to store data associated with track groups that cannot be associated with
        // a renderer.
        int[] rendererTrackGroupCounts = new int[rendererCapabilities.length + 1];
        // Each row is sized for every group, because one renderer may receive them all. The extra
        // last row collects groups that no renderer takes.
        h0[][] rendererTrackGroups = new h0[rendererCapabilities.length + 1][];
        int[][][] rendererFormatSupports = new int[rendererCapabilities.length + 1][][];
        for (int i = 0; i < rendererTrackGroups.length; i++) {
            rendererTrackGroups[i] = new h0[trackGroups.a];
            rendererFormatSupports[i] = new int[trackGroups.a][];
        }

        // These per-renderer values from p() are passed on as the mixed MIME type adaptation
        // support.
        int[] rendererTypes = getRendererTrackTypes(rendererCapabilities);
        // At least one group must have a first format with a known type.
        boolean hasSupportedFormat = false;
        // Only format 0 of each group is examined. With no groups at all, this loop never runs,
        // and the exception below is thrown.
        for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
            if (trackGroups.a(groupIndex).a(0).l != null) {
                hasSupportedFormat = true;
                break;
            }
        }
        if (!hasSupportedFormat) {
            throw ExoPlaybackException.createForSource(ParserException.createForUnsupportedContainerFeature("All content formats are not supported."));
        }
        boolean allFormatsDrmUnsupported = true;
        boolean hasFormats = false;
        for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
            h0 trackGroup = trackGroups.a(groupIndex);
            // Associate the group to a preferred renderer.
            boolean forceTextTypeRenderer = trackGroup.c == 5;
            // A result equal to rendererCapabilities.length means no renderer fits. Such a group
            // gets an all-zero support array. Groups whose c is 5 prefer an unused renderer on
            // ties.
            int rendererIndex = findBestRendererIndex(rendererCapabilities, trackGroup, rendererTrackGroupCounts, forceTextTypeRenderer);

            // Collect the formats for the selected renderer.
            int[] formatSupport =
                    rendererIndex == rendererCapabilities.length
                            ? new int[trackGroup.a]
                            : getFormatSupport(rendererCapabilities[rendererIndex], trackGroup);
            {
                // This only logs. The group is still mapped to the chosen renderer.
                boolean codecNotSupported = true;
                for (int i = 0; i < formatSupport.length; i++) {
                    int supportStatus = formatSupport[i]&0x07;
                    if (supportStatus == 4) {
                        codecNotSupported = false;
                        break;
                    }
                }
                if (codecNotSupported) {
                    com.google.android.exoplayer2.util.w.d("MappingTrackSelector", "Codec is not supported : " + rendererIndex);
                }
            }

            // Appends the group at the renderer's next free slot. The count becomes that row's
            // trimmed length below.
            int trackGroupCount = rendererTrackGroupCounts[rendererIndex];
            rendererTrackGroups[rendererIndex][trackGroupCount] = trackGroup;
            rendererFormatSupports[rendererIndex][trackGroupCount] = formatSupport;

            rendererTrackGroupCounts[rendererIndex]++;

            // hasFormats becomes true for any non-empty group, including unassociated ones.
            for (int i = 0; i < formatSupport.length; i++) {
                // Ignore the format if there is no renderer assigned.
                if (rendererIndex != rendererCapabilities.length) {
                    int trackType = rendererCapabilities[rendererIndex].f();
                    // Unassociated groups never clear allFormatsDrmUnsupported. Only formats on
                    // renderers whose f() is 1 or 2 can clear it.
                    int drmSupport = formatSupport[i] & 0x07;
                    // Video or audio renderer.
                    if ((trackType == 2 || trackType == 1) && drmSupport != 2) {
                        allFormatsDrmUnsupported = false;
                    }
                }
                hasFormats = true;
            }
        }

        i0[] rendererTrackGroupsArray = new i0[rendererCapabilities.length];
        String[] rendererNames = new String[rendererCapabilities.length];
        int[] rendererTrackTypes = new int[rendererCapabilities.length];
        // Trims each renderer's rows to the number of groups actually assigned. The extra
        // unassociated row is handled separately.
        for (int i = 0; i < rendererCapabilities.length; i++) {
            int rendererTrackGroupCount = rendererTrackGroupCounts[i];
            rendererTrackGroupsArray[i] =
                    new i0(
                            com.google.android.exoplayer2.util.r0.a(rendererTrackGroups[i], rendererTrackGroupCount));
            rendererFormatSupports[i] =
                    com.google.android.exoplayer2.util.r0.a(rendererFormatSupports[i], rendererTrackGroupCount);
            rendererNames[i] = rendererCapabilities[i].h();
            rendererTrackTypes[i] = rendererCapabilities[i].f();
        }
        int unassociatedTrackGroupCount = rendererTrackGroupCounts[rendererCapabilities.length];
        i0 unassociatedTrackGroupArray =
                new i0(
                        com.google.android.exoplayer2.util.r0.a(
                                rendererTrackGroups[rendererCapabilities.length], unassociatedTrackGroupCount));

        // This also throws when formats exist but none lands on a renderer whose f() is 1 or 2.
        // When there are no formats at all, no DRM error is raised.
        if (allFormatsDrmUnsupported && hasFormats) {
            throw ExoPlaybackException.createForSource(new UnsupportedDrmException(1));
        }

        MappedTrackInfo mappedTrackInfo =
                new MappedTrackInfo(
                        rendererNames,
                        rendererTrackTypes,
                        rendererTrackGroupsArray,
                        rendererTypes,
                        rendererFormatSupports,
                        unassociatedTrackGroupArray);

        // Subclasses return renderer configurations as first and track selections as second, one
        // entry per renderer.
        Pair result =
                buildTrackSelections(
                        mappedTrackInfo, rendererFormatSupports, rendererTypes, periodId, timeline);
        // result.second must be an array whose runtime type casts to both TrackSelection[] and
        // ExoTrackSelection[]; otherwise a ClassCastException follows.
        com.google.android.exoplayer2.v0 tracks = TrackSelectionUtil.buildTracks(mappedTrackInfo, (TrackSelection[]) result.second);
        return new TrackSelectorResult((com.google.android.exoplayer2.o0[]) result.first, (ExoTrackSelection[]) result.second, tracks, mappedTrackInfo);
    }

    /**
     * Builds a selection of tracks for renderers.
     *
     * @param mappedTrackInfo Mapped track information.
     * @param rendererFormatSupports The {@link com.google.android.exoplayer2.n0} capabilities for each mapped
     *     {@link i0} in each renderer.
     * @param rendererMixedMimeTypeAdaptationSupport The support for mixed MIME type
     *     adaptation for the renderer.
     * @param periodId The {@link com.google.android.exoplayer2.source.r.b} of the playing period.
     * @param timeline The {@link com.google.android.exoplayer2.u0} of the playing media.
     * @return A pair of the selected {@link com.google.android.exoplayer2.o0}s and {@link ExoTrackSelection}
     *     instances.
     */
    public abstract Pair buildTrackSelections(
            MappedTrackInfo mappedTrackInfo,
            int[][][] rendererFormatSupports,
            int[] rendererMixedMimeTypeAdaptationSupport,
            com.google.android.exoplayer2.source.r.b periodId,
            com.google.android.exoplayer2.u0 timeline);

    /**
     * Returns the extent to which a {@link com.google.android.exoplayer2.n0} is able to support tracks within
     * a {@link h0}.
     *
     * @param rendererCapabilities The renderer.
     * @param trackGroup The group of tracks.
     * @return The support of the renderer for each track in the group.
     * @throws ExoPlaybackException If an error occurs determining the format support.
     */
    public static int[] getFormatSupport(
            com.google.android.exoplayer2.n0 rendererCapabilities, h0 trackGroup)
            throws ExoPlaybackException {
        // One entry per track, in the group's track order.
        int[] formatSupport = new int[trackGroup.a];
        for (int i = 0; i < trackGroup.a; i++) {
            formatSupport[i] = rendererCapabilities.a(trackGroup.a(i));
        }
        return formatSupport;
    }

    public static int[] getRendererTrackTypes(com.google.android.exoplayer2.n0[] rendererCapabilities) {
        int[] rendererTrackTypes = new int[rendererCapabilities.length];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            rendererTrackTypes[i] = rendererCapabilities[i].p();
        }
        return rendererTrackTypes;
    }

    public static int findBestRendererIndex(
            com.google.android.exoplayer2.n0[] rendererCapabilities,
            h0 group,
            int[] trackGroupAssignments,
            boolean forceTextTypeRenderer)
            throws ExoPlaybackException {
        // The default is the "no renderer" index. A renderer is chosen only if its support level
        // exceeds 0, so a group no renderer supports stays unassociated.
        int bestCaptionsIndex = rendererCapabilities.length;
        int bestFormatSupportLevel = 0;
        boolean bestMaybeAssigned = true;
        for (int rendererIndex = 0; rendererIndex < rendererCapabilities.length; rendererIndex++) {
            com.google.android.exoplayer2.n0 rendererCapability = rendererCapabilities[rendererIndex];
            int formatSupportLevel = 0;
            for (int formatIndex = 0; formatIndex < group.a; formatIndex++) {
                formatSupportLevel = Math.max(formatSupportLevel, com.google.android.exoplayer2.n0.f(rendererCapability.a(group.a(formatIndex))));
            }
            // True when this renderer has received no groups yet.
            boolean maybeAssigned = trackGroupAssignments[rendererIndex] == 0;
            // Ties keep the earlier renderer, except when forceTextTypeRenderer is set and an
            // unused renderer ties a used one. For example, if A (used, level 4) and B (unused,
            // level 4) tie, a forced group goes to B; otherwise it goes to A.
            if (formatSupportLevel > bestFormatSupportLevel
                    || (formatSupportLevel == bestFormatSupportLevel
                    && forceTextTypeRenderer
                    && !bestMaybeAssigned
                    && maybeAssigned)) {
                bestCaptionsIndex = rendererIndex;
                bestFormatSupportLevel = formatSupportLevel;
                bestMaybeAssigned = maybeAssigned;
            }
        }

        return bestCaptionsIndex;
    }

    /** Provides mapped track information for each of the renderers. */
    public static final class MappedTrackInfo {

        /** The number of renderers to which tracks are mapped. */
        public final int rendererCount;

        public final String[] rendererNames;
        public final int[] rendererTrackTypes;
        public final i0[] trackGroupArrays;
        public final int[][][] formatSupport;
        public final int[] rendererMixedMimeTypeAdaptationSupport;

        public final i0 unmappedTrackGroups;
        public final boolean[][] trackEnabled;

        public MappedTrackInfo(
                String[] rendererNames,
                int[] rendererTrackTypes,
                i0[] rendererTrackGroups,
                int[] rendererMixedMimeTypeAdaptationSupport,
                int[][][] rendererFormatSupports,
                i0 unassociatedTrackGroups) {
            this.rendererNames = rendererNames;
            this.rendererTrackTypes = rendererTrackTypes;
            this.trackGroupArrays = rendererTrackGroups;
            this.formatSupport = rendererFormatSupports;
            this.rendererMixedMimeTypeAdaptationSupport = rendererMixedMimeTypeAdaptationSupport;
            this.unmappedTrackGroups = unassociatedTrackGroups;
            this.rendererCount = rendererTrackTypes.length;
            // One flag per mapped group per renderer, all initially enabled.
            this.trackEnabled = new boolean[rendererTrackTypes.length][];
            for (int i = 0; i < trackEnabled.length; i++) {
                trackEnabled[i] = new boolean[rendererTrackGroups[i].a];
                for (int j = 0; j < trackEnabled[i].length; j++) {
                    trackEnabled[i][j] = true;
                }
            }
        }

        /**
         * Returns the number of renderers.
         */
        public int getRendererCount() {
            return rendererCount;
        }

        /**
         * Returns the track type that the renderer at a specified index handles.
         *
         * @param rendererIndex The renderer index.
         * @return The track type of the renderer.
         */
        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        /**
         * Returns the extent to which an individual track is supported by the renderer.
         *
         * @param rendererIndex The renderer index.
         * @param groupIndex The index of the track group.
         * @param trackIndex The index of the track within the {@link h0} at {@code groupIndex}.
         * @return The support flags of the track.
         */
        public int getFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return formatSupport[rendererIndex][groupIndex][trackIndex];
        }

        /**
         * Returns the adaptive support of a renderer for the supported tracks of a {@link h0}.
         *
         * @param rendererIndex The renderer index.
         * @param groupIndex The index of the track group associated with the renderer.
         * @param includeCapabilitiesExceededTracks True if formats that exceed the capabilities of the
         *     renderer should be included when determining support. False otherwise.
         * @return The adaptive support for the included tracks of the group.
         */
        public int getTrackSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            // Collects the indices of tracks whose support type is 4, or also 3 when
            // includeCapabilitiesExceededTracks is set. If none qualify, the result is the
            // starting value 16 from getAdaptiveSupportForTracks.
            int trackCount = trackGroupArrays[rendererIndex].a(groupIndex).a;
            int[] trackSupport = new int[trackCount];
            int trackSupportLength = 0;
            for (int i = 0; i < trackCount; i++) {
                int fixedSupport = getFormatSupportType(rendererIndex, groupIndex, i);
                if (fixedSupport == 4
                        || (includeCapabilitiesExceededTracks && fixedSupport == 3)) {
                    trackSupport[trackSupportLength++] = i;
                }
            }
            trackSupport = Arrays.copyOf(trackSupport, trackSupportLength);
            return getAdaptiveSupportForTracks(rendererIndex, groupIndex, trackSupport);
        }

        /**
         * Returns the adaptive support of the renderer for the given tracks of a group.
         *
         * @param rendererIndex The renderer index.
         * @param groupIndex The index of the track group.
         * @param trackIndices The track indices. Must not be null.
         * @return The adaptive support for the tracks.
         */
        public int getAdaptiveSupportForTracks(
                int rendererIndex, int groupIndex, int[] trackIndices) {
            // The result is the minimum over the given tracks. An empty trackIndices returns 16
            // unchanged.
            int adaptiveSupport = 16;
            boolean multipleMimeTypes = false;
            String firstTrackMimeType = null;
            for (int i = 0; i < trackIndices.length; i++) {
                int trackIndex = trackIndices[i];
                String mimeType = trackGroupArrays[rendererIndex].a(groupIndex).a(trackIndex).l;
                if (i == 0) {
                    firstTrackMimeType = mimeType;
                } else {
                    // Each MIME type is compared against the first track's. For example, two
                    // tracks of one type and one of another set the flag.
                    multipleMimeTypes |= !com.google.android.exoplayer2.util.r0.a((Object) firstTrackMimeType, (Object) mimeType);
                }
                adaptiveSupport = Math.min(adaptiveSupport, com.google.android.exoplayer2.n0.a(formatSupport[rendererIndex][groupIndex][trackIndex]));
            }
            // The renderer's mixed-MIME support caps the result only when at least two MIME types
            // differ.
            return multipleMimeTypes
                    ? Math.min(adaptiveSupport, rendererMixedMimeTypeAdaptationSupport[rendererIndex])
                    : adaptiveSupport;
        }

        /**
         * Returns {@link h0}s which are not associated with a renderer.
         */
        public i0 getUnmappedTrackGroups() {
            return unmappedTrackGroups;
        }

        /**
         * Returns the {@link h0}s mapped to a renderer.
         *
         * @param rendererIndex The renderer index.
         * @return The corresponding {@link h0}s.
         */
        public i0 getTrackGroups(int rendererIndex) {
            return trackGroupArrays[rendererIndex];
        }

        public void updateTrackEnabledState(i0 groups, boolean[] enabled) {
            for (int i = 0; i < trackGroupArrays.length; i++) {
                i0 rendererGroups = trackGroupArrays[i];
                for (int j = 0; j < rendererGroups.a; j++) {
                    h0 trackGroup = rendererGroups.a(j);
                    // Groups absent from groups stay enabled. Otherwise the flag is read at the
                    // group's index in enabled.
                    this.trackEnabled[i][j] = groups.a(trackGroup) == -1 || enabled[groups.a(trackGroup)];
                }
            }
        }

        public void copyTrackEnabledFrom(MappedTrackInfo otherMappedInfo) {
            for (int i = 0; i < trackGroupArrays.length; i++) {
                i0 rendererGroups = trackGroupArrays[i];
                for (int j = 0; j < rendererGroups.a; j++) {
                    h0 group = rendererGroups.a(j);
                    // Groups that the other info does not map come back as true, so they start
                    // enabled.
                    this.trackEnabled[i][j] = otherMappedInfo.isTrackEnabled(group);
                }
            }
        }

        /**
         * Returns whether a track is enabled, or true if the group is not a mapped track.
         *
         * @param group a {@link h0}.
         * @return false only if the group is a mapped track and is disabled.
         */
        public final boolean isTrackEnabled(h0 group) {
            // The first renderer that maps the group decides the result.
            for (int i = 0; i < trackGroupArrays.length; i++) {
                i0 trackGroups = trackGroupArrays[i];
                int groupIndex = trackGroups.a(group);
                if (groupIndex != -1) {
                    return trackEnabled[i][groupIndex];
                }
            }
            return true;
        }

        /** Returns the extent to which an individual format is supported by the renderer. */
        public int getFormatSupportType(int rendererIndex, int groupIndex, int trackIndex) {
            return com.google.android.exoplayer2.n0.f(getFormatSupport(rendererIndex, groupIndex, trackIndex));
        }
    }
}
