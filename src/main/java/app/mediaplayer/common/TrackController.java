/*
 * Reads and changes a player's track choices through its DefaultTrackSelector. The selector's
 * current mapped track info is looked up again on every call, so results follow the latest mapping
 * and nothing is cached here. Group counts and group details come from that mapping. Overrides are
 * written by building on the selector's parameters and setting them back, and that makes the
 * selector choose tracks again.
 */
package app.mediaplayer.common;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Lists the track groups of each renderer and sets or clears the user's track choice, through the
 * track selector's current mapping.
 */
public class TrackController {
    private final DefaultTrackSelector trackSelector;

    public TrackController(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    private TrackGroupArray groupsOf(int rendererIndex) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // The mapping is null before the first track selection; EMPTY then gives a group count of
        // 0.
        return info == null || rendererIndex >= info.getRendererCount()
                ? TrackGroupArray.EMPTY : info.getTrackGroups(rendererIndex);
    }

    public int getGroupCount(int rendererIndex) {
        return groupsOf(rendererIndex).length;
    }

    public TrackGroups.Group getGroupInfo(int rendererIndex, int groupIndex) {
        TrackGroup group = groupsOf(rendererIndex).get(groupIndex);
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        Format[] formats = new Format[group.length];
        boolean available = false;
        for (int i = 0; i < group.length; i++) {
            formats[i] = group.getFormat(i);
            // One handled track is enough: for 3 tracks where only the second is FORMAT_HANDLED,
            // available is true.
            available |= info.getTrackSupport(rendererIndex, groupIndex, i) == C.FORMAT_HANDLED;
        }
        return new TrackGroups.Group(formats, available);
    }

    /**
     * clear drops the renderer's choice for the groups; otherwise the given tracks of the group are
     * chosen. replace drops the renderer's other choices first.
     */
    public void setOverride(boolean clear, int rendererIndex, int groupIndex, int[] tracks, boolean replace) {
        TrackGroupArray groups = groupsOf(rendererIndex);
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        if (replace) {
            // Clears every override of the renderer, for any group array, before the new one is
            // set, so replace with tracks leaves only the new choice.
            builder.clearSelectionOverrides(rendererIndex);
        }
        // A null tracks array is treated like clear.
        if (clear || tracks == null) {
            builder.clearSelectionOverride(rendererIndex, groups);
        } else {
            // groupIndex picks the group within the renderer's current groups, and tracks holds
            // indexes within that group.
            builder.setSelectionOverride(rendererIndex, groups,
                    new DefaultTrackSelector.SelectionOverride(groupIndex, tracks));
        }
        // Nothing takes effect until the built parameters are set here.
        trackSelector.setParameters(builder);
    }
}
