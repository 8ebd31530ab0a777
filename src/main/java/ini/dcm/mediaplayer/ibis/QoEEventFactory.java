/*
 * Converts the player's accumulated QoEData into JSON for four session events: license acquired,
 * playback started, periodic playback updates and playback ended. Each builder reads the shared
 * data, wraps its values in qoe model objects and returns that object's toJsonObject result,
 * turning JSONException into IllegalStateException. The builders also change the shared data: the
 * license and started builders stop the stall and seek timers, the ended builder pauses the play
 * clock, and the update builder empties networkChanges and calls clearEvents before returning.
 * Missing values are sent as -1 or 0, depending on the builder.
 */
package ini.dcm.mediaplayer.ibis;

import ini.dcm.mediaplayer.ibis.qoe.AdEvent2;
import ini.dcm.mediaplayer.ibis.qoe.AdTimestamps;
import ini.dcm.mediaplayer.ibis.qoe.AppInfo;
import ini.dcm.mediaplayer.ibis.qoe.BufferingInfo;
import ini.dcm.mediaplayer.ibis.qoe.Carrier;
import ini.dcm.mediaplayer.ibis.qoe.Configuration;
import ini.dcm.mediaplayer.ibis.qoe.ContentInfo;
import ini.dcm.mediaplayer.ibis.qoe.DeviceInfo;
import ini.dcm.mediaplayer.ibis.qoe.ErrorEvent;
import ini.dcm.mediaplayer.ibis.qoe.Fragment;
import ini.dcm.mediaplayer.ibis.qoe.FrameDropped;
import ini.dcm.mediaplayer.ibis.qoe.LicenseAcquired;
import ini.dcm.mediaplayer.ibis.qoe.LicenseInfo;
import ini.dcm.mediaplayer.ibis.qoe.NetworkChanged;
import ini.dcm.mediaplayer.ibis.qoe.NetworkInfo;
import ini.dcm.mediaplayer.ibis.qoe.PlaybackEnded;
import ini.dcm.mediaplayer.ibis.qoe.PlaybackStarted;
import ini.dcm.mediaplayer.ibis.qoe.PlaybackUpdated;
import ini.dcm.mediaplayer.ibis.qoe.QualityChanged;
import ini.dcm.mediaplayer.ibis.qoe.RepresentationInfo;
import ini.dcm.mediaplayer.ibis.qoe.SeekCompleted;
import ini.dcm.mediaplayer.ibis.qoe.Track;
import ini.dcm.mediaplayer.ibis.qoe.Types;
import ini.dcm.mediaplayer.ibis.qoe.UserEvent;
import ini.dcm.mediaplayer.ibis.qoe.VideoSizeChanged;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QoEEventFactory {

    /**
     * Builds the end-of-playback event, reporting whole played seconds and a first-byte time of 0
     * when none was recorded. The error-carrying form, with stack, request and license response
     * data, is used only when errorCode is non-zero. A null dereference inside the try becomes
     * IllegalArgumentException.
     */
    public static JSONObject buildPlaybackEnded(QoEData data, JSONObject qoescore) {
        long firstByteTime = 0;
        if (data.firstByteTime != null) {
            firstByteTime = data.firstByteTime;
        }

        // Pausing closes the open segment; without it, the time since the last resume would be
        // missing from playDuration.
        data.playTimer.pause();
        int playDuration = data.playTimer.getElapsedSeconds();

        try {
            PlaybackEnded playbackEnded;
            if (data.errorCode == 0) {
                playbackEnded = new PlaybackEnded(data.sessionId,
                        QoEManager.QoEUtils.currentTimeSeconds(),
                        firstByteTime,
                        playDuration,
                        data.abrMode);
            } else {
                playbackEnded = new PlaybackEnded(data.sessionId,
                        QoEManager.QoEUtils.currentTimeSeconds(),
                        firstByteTime,
                        playDuration,
                        data.errorCode,
                        data.errorStack,
                        data.abrMode,
                        data.requestData,
                        data.licenseResponseData);
            }
            // qoescore is optional; when it is null the score is left unset.
            if (qoescore != null) {
                playbackEnded.setQoeScore(qoescore);
            }
            return playbackEnded.toJsonObject();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds the license-acquired event from device, network, configuration, DRM, app and content
     * details. playerInfo is required, and the player error code, message, request and license
     * response data are added only when playerErrorCode is non-zero. Stops the stall and seek
     * timers as a side effect.
     */
    public static JSONObject buildLicenseAcquired(QoEData data) {
        DeviceInfo deviceInfo;

        if (data.playerInfo == null) {
            throw new IllegalStateException("device information is not set");
        }

        deviceInfo = new DeviceInfo(data.playerInfo.playerName,
                data.playerInfo.playerVersion,
                data.playerInfo.platformName,
                data.playerInfo.platformVersion,
                data.playerInfo.osName,
                data.playerInfo.osVersion,
                data.playerInfo.screenWidth,
                data.playerInfo.screenHeight);

        Carrier carrier = null;
        NetworkInfo networkInfo = null;
        if (data.networkState != null) {
            // Only the extended network state carries a carrier name, type and detail; a plain
            // state yields network info without a carrier.
            if ((data.networkState instanceof QoEData.ExtendedNetworkState)) {
                QoEData.ExtendedNetworkState s = (QoEData.ExtendedNetworkState) data.networkState;
                carrier = new Carrier(s.nameValue,
                        s.typeValue,
                        s.detailValue);
            }

            Types.NetworkType networkType = QoEManager.QoEUtils.toApiNetworkType(data.networkState.networkType);
            // Network info is left out entirely for unknown and _2G types, even when a carrier was
            // found.
            if (networkType != Types.NetworkType.unknown && networkType != Types.NetworkType._2G) {
                networkInfo = new NetworkInfo(carrier, networkType);
            }
        }

        // Extras become one Configuration per key/value pair, in the map's iteration order; an
        // empty map gives an empty array.
        Configuration[] configurations = new Configuration[data.extras.size()];
        int i = 0;
        for (Map.Entry<String, String> keyValue : data.extras.entrySet()) {
            Configuration configuration = new Configuration(keyValue.getKey(), keyValue.getValue());
            configurations[i] = configuration;
            i++;
        }

        LicenseInfo licenseInfo = null;
        UUID drmSystemId = data.drmSystemId;
        if (drmSystemId != null) {
            // License info exists only when a DRM system is known; pauseTimer.getElapsed() is -1
            // unless that timer was both started and stopped.
            licenseInfo = new LicenseInfo(
                    drmSystemId.toString(),
                    data.drmServerUrl,
                    data.pauseTimer.getElapsed(),
                            data.drmSecure);
        }

        // Stopping an unstopped timer fixes its end time at this call; a timer that was never
        // started stays unstopped, because isStopped also needs a start time.
        if (!data.stallTimer.isStopped()) {
            data.stallTimer.stop();
        }

        if (!data.seekTimer.isStopped()) {
            data.seekTimer.stop();
        }

        // sourceInfo and deviceInfo are dereferenced directly, so both must be non-null here.
        ContentInfo contentInfo = ContentInfo.maybeCreate(data.sourceInfo.contentId, data.sourceInfo.contentType);
        AppInfo appInfo = AppInfo.maybeCreate(data.deviceInfo.deviceModel, data.deviceInfo.deviceOs);

        try {
            LicenseAcquired licenseAcquired;
            if (data.playerErrorCode == 0) {
                licenseAcquired = new LicenseAcquired(data.sessionId,
                        QoEManager.QoEUtils.currentTimeSeconds(),
                        deviceInfo,
                        networkInfo,
                        configurations,
                        licenseInfo,
                        data.deviceId,
                        appInfo,
                        contentInfo);
            } else {
                licenseAcquired = new LicenseAcquired(data.sessionId,
                        QoEManager.QoEUtils.currentTimeSeconds(),
                        deviceInfo,
                        networkInfo,
                        configurations,
                        licenseInfo,
                        data.deviceId,
                        appInfo,
                        contentInfo,
                        data.playerErrorCode,
                        data.playerErrorMessage,
                        data.requestData,
                        data.licenseResponseData);
            }

            return licenseAcquired.toJsonObject();
        } catch (JSONException e) {
            // Only JSONException is converted here; unlike buildPlaybackEnded and
            // buildPlaybackUpdated, a null dereference is not wrapped.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the playback-started event with status, device, network, configuration and license
     * details, stall and seek times, start time, track layout, app and content info and ad
     * timestamps. Its device, network, configuration and license steps match buildLicenseAcquired.
     */
    public static JSONObject buildPlaybackStarted(QoEData data) {
        DeviceInfo deviceInfo;

        if (data.playerInfo == null) {
            throw new IllegalStateException("device information is not set");
        }

        deviceInfo = new DeviceInfo(data.playerInfo.playerName,
                data.playerInfo.playerVersion,
                data.playerInfo.platformName,
                data.playerInfo.platformVersion,
                data.playerInfo.osName,
                data.playerInfo.osVersion,
                data.playerInfo.screenWidth,
                data.playerInfo.screenHeight);

        Carrier carrier = null;
        NetworkInfo networkInfo = null;
        if (data.networkState != null) {
            if (data.networkState instanceof QoEData.ExtendedNetworkState) {
                QoEData.ExtendedNetworkState s = (QoEData.ExtendedNetworkState) data.networkState;
                carrier = new Carrier(s.nameValue,
                        s.typeValue,
                        s.detailValue);
            }

            Types.NetworkType networkType = QoEManager.QoEUtils.toApiNetworkType(data.networkState.networkType);
            if (networkType != Types.NetworkType.unknown && networkType != Types.NetworkType._2G) {
                networkInfo = new NetworkInfo(carrier, networkType);
            }
        }

        // Status precedence: any error code gives error, otherwise a seek timer not yet stopped
        // gives canceled, otherwise prepared. This must run before the seek timer is stopped
        // below, or canceled could never be chosen for a started seek; a seek timer that was never
        // started also reads as not stopped and so also gives canceled.
        Types.PlayerStatusType status = Types.PlayerStatusType.prepared;
        if (data.errorCode != 0) {
            status = Types.PlayerStatusType.error;
        } else if (!data.seekTimer.isStopped()) {
            status = Types.PlayerStatusType.canceled;
        }

        Configuration[] configurations = new Configuration[data.extras.size()];
        int i = 0;
        for (Map.Entry<String, String> keyValue : data.extras.entrySet()) {
            Configuration configuration = new Configuration(keyValue.getKey(), keyValue.getValue());
            configurations[i] = configuration;
            i++;
        }

        LicenseInfo licenseInfo = null;
        UUID drmSystemId = data.drmSystemId;
        if (drmSystemId != null) {
            licenseInfo = new LicenseInfo(
                    drmSystemId.toString(),
                    data.drmServerUrl,
                    data.pauseTimer.getElapsed(),
                    data.drmSecure);
        }

        if (!data.stallTimer.isStopped()) {
            data.stallTimer.stop();
        }

        if (!data.seekTimer.isStopped()) {
            data.seekTimer.stop();
        }

        // A null start time is sent as -1.
        long startTime = -1;
        if (data.startTime != null) {
            startTime = data.startTime;
        }

        // Tracks stay null when there is no track list; each adaptation set becomes one Track and
        // each of its representations one RepresentationInfo, in array order.
        Track[] tracks = null;
        if (data.tracks != null && data.tracks.trackArray != null) {
            tracks = new Track[data.tracks.trackArray.length];
            for (int j = 0; j < tracks.length; j++) {
                QoEData.AdaptationSet adaptationSet = data.tracks.trackArray[j];

                RepresentationInfo[] representations = null;
                if (adaptationSet.representations != null) {
                    representations = new RepresentationInfo[adaptationSet.representations.length];
                    for (int k = 0; k < adaptationSet.representations.length; k++) {
                        QoEData.Representation representation = adaptationSet.representations[k];

                        // A null representationId is reported as bandwidth 0; otherwise its value
                        // is unboxed into the bandwidth slot.
                        int bandwidth = 0;
                        if (representation.representationId != null) {
                            bandwidth = representation.representationId;
                        }

                        RepresentationInfo representationInfo = new RepresentationInfo(representation.representationIndex,
                                bandwidth);

                        representations[k] = representationInfo;
                    }
                }

                Types.MediaType mediaType = QoEManager.QoEUtils.toMediaType(adaptationSet.adaptationCount);

                Track track = new Track(adaptationSet.adaptationIndex,
                        adaptationSet.adaptationType,
                        mediaType,
                        adaptationSet.adaptationLang,
                        representations);

                tracks[j] = track;
            }
        }

        ContentInfo contentInfo = ContentInfo.maybeCreate(data.sourceInfo.contentId, data.sourceInfo.contentType);
        AppInfo appInfo = AppInfo.maybeCreate(data.deviceInfo.deviceModel, data.deviceInfo.deviceOs);

        // Ad timestamps are sent only when a time mark was recorded.
        AdTimestamps timestamps = null;
        if (data.timeMark != null) {
            timestamps = new AdTimestamps(
                    data.timeMark.markSecond,
                    data.timeMark.markValue);
        }

        try {
            // Stall and seek times are read after the stops above, so each is its measured
            // interval in ms, or -1 for a timer that was never started.
            PlaybackStarted playbackStarted = new PlaybackStarted(data.sessionId,
                    QoEManager.QoEUtils.currentTimeSeconds(),
                    status,
                    deviceInfo,
                    networkInfo,
                    data.playbackId,
                    data.manifestUrl,
                    configurations,
                    licenseInfo,
                    data.stallTimer.getElapsed(),
                    data.seekTimer.getElapsed(),
                    startTime,
                    tracks,
                    data.deviceId,
                    appInfo,
                    contentInfo,
                    timestamps);

            return playbackStarted.toJsonObject();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the periodic update with startup metrics, stall statistics and every recorded event
     * list. The outer finally calls data.clearEvents() whether building succeeds or throws.
     */
    public static JSONObject buildPlaybackUpdated(QoEData data) {
        try {

            long readyTime = -1;
            if (data.readyTime != null) {
                readyTime = data.readyTime;
            }

            int firstFrameSec = -1;
            if (data.firstFrameTime != null) {
                // First-frame time is divided by 1000 and truncated: 2750 becomes 2, and a null
                // value becomes -1.
                firstFrameSec = (int) (data.firstFrameTime / 1000);
            }

            // Unlike buildPlaybackEnded, a missing first-byte time is -1 here, not 0.
            long firstByteTime = -1;
            if (data.firstByteTime != null) {
                firstByteTime = data.firstByteTime;
            }

            int maxStallMs = (int) data.maxStallMs;

            // The average stall uses integer division and is 0 when there were no stalls: 1000 ms
            // over 3 stalls gives 333.
            long avgStallMs = 0;
            if (data.totalStallCount > 0) {
                avgStallMs = data.totalStallMs / data.totalStallCount;
            }

            List<NetworkChanged> networkChangedList = new ArrayList<>(data.networkChanges.size());
            for (QoEData.NetworkChange networkChanged : data.networkChanges) {
                Types.NetworkType networkType = QoEManager.QoEUtils.toApiNetworkType(networkChanged.networkTypeValue);
                // Changes to unknown or _2G networks are dropped, so the array can be shorter than
                // the source list.
                if (networkType != Types.NetworkType.unknown && networkType != Types.NetworkType._2G) {
                    NetworkChanged networkChangedEvent = new NetworkChanged(networkChanged.networkSecond,
                            networkType,
                            networkChanged.networkDurationMs);
                    networkChangedList.add(networkChangedEvent);
                }
            }
            // Emptied here, apart from the later clearEvents call, so a following update does not
            // convert these changes again.
            data.networkChanges.clear();
            NetworkChanged[] networkChanges = networkChangedList.toArray(new NetworkChanged[networkChangedList.size()]);

            // Quality changes map one-to-one, in list order.
            QualityChanged[] qualityChanges = new QualityChanged[data.qualityChanges.size()];
            for (int i = 0; i < qualityChanges.length; i++) {
                QoEData.QualityChange qualityChanged = data.qualityChanges.get(i);
                qualityChanges[i] = new QualityChanged(qualityChanged.qualityIndex,
                        qualityChanged.qualityTimeMs,
                        qualityChanged.qualityBitrate);
            }

            // One FrameDropped per segment event, carrying the mean segment size and the number of
            // sizes: sizes {100, 200, 400} give 700 / 3 = 233 and 3, and an empty array gives 0
            // and 0. segmentSizes must be non-null.
            FrameDropped[] frameDropped = new FrameDropped[data.segmentEvents.size()];
            for (int i = 0; i < frameDropped.length; i++) {
                QoEData.SegmentEvent segmentChanged = data.segmentEvents.get(i);

                long segmentAvg = 0;
                if (segmentChanged.segmentSizes.length > 0) {
                    long segmentSum = 0;
                    for (long segmentSize : segmentChanged.segmentSizes) {
                        segmentSum += segmentSize;
                    }
                    segmentAvg = segmentSum / segmentChanged.segmentSizes.length;
                }

                frameDropped[i] = new FrameDropped(segmentChanged.segmentIndex,
                        segmentChanged.segmentTimeMs,
                        segmentAvg,
                        segmentChanged.segmentSizes.length);
            }

            // One VideoSizeChanged per error event: errorType is used as the width, and the third
            // value is the screen width as a truncated percentage of it, so 1080 against 1920
            // gives 56. With errorType 0 and a positive screen width the quotient is infinite and
            // the int cast yields Integer.MAX_VALUE.
            VideoSizeChanged[] videoSizeChanged = new VideoSizeChanged[data.errorEvents.size()];
            // playerInfo is read without a null check, so a null here throws NullPointerException
            // out of this method once the finally has run.
            int screenWidth = data.playerInfo.screenWidth;
            for (int i = 0; i < videoSizeChanged.length; i++) {
                QoEData.ErrorEvent errorEvent = data.errorEvents.get(i);

                int max_width = errorEvent.errorType;
                videoSizeChanged[i] = new VideoSizeChanged(max_width,
                        errorEvent.errorSubtype,
                        (int) (((float) screenWidth) / max_width * 100),
                        errorEvent.errorTimeSecond);
            }

            // Buffer events and seek records map one-to-one, keeping list order.
            BufferingInfo[] bufferingInfo = new BufferingInfo[data.bufferEvents.size()];
            for (int i = 0; i < bufferingInfo.length; i++) {
                QoEData.BufferEvent bufferEvent = data.bufferEvents.get(i);
                bufferingInfo[i] = new BufferingInfo(bufferEvent.bufferIndex,
                        bufferEvent.bufferStartMs);
            }

            SeekCompleted[] seekCompleted = new SeekCompleted[data.seekRecords.size()];
            for (int i = 0; i < seekCompleted.length; i++) {
                QoEData.SeekEvent seekEvent = data.seekRecords.get(i);
                seekCompleted[i] = new SeekCompleted(seekEvent.seekFromMs,
                        seekEvent.seekToMs,
                        seekEvent.seekDurationMs,
                        seekEvent.seekStartSecond);
            }

            // Player action types map by name, and any other type becomes unknown. The seek
            // records then add one seekend event each, at the seek's start second with its target
            // position, so the list holds the actions first and the seek ends after them.
            List<UserEvent> userEventList = new ArrayList<>(data.userActions.size());
            for (QoEData.UserAction action : data.userActions) {
                Types.ActionType actionType = Types.ActionType.unknown;
                switch (action.type) {
                    case seek:
                        actionType = Types.ActionType.seek;
                        break;
                    case pause:
                        actionType = Types.ActionType.pause;
                        break;
                    case resume:
                        actionType = Types.ActionType.resume;
                        break;
                    case quality:
                        actionType = Types.ActionType.quality;
                        break;
                    default:
                        break;
                }
                userEventList.add(new UserEvent(action.second, action.value, actionType));
            }

            // add seek data from seek records
            for (QoEData.SeekEvent s : data.seekRecords) {
                userEventList.add(new UserEvent(s.seekStartSecond, s.seekToMs, Types.ActionType.seekend));
            }

            UserEvent[] userEvents = userEventList.toArray(new UserEvent[userEventList.size()]);

            // Each fragment's timestamp is divided by 1000 and truncated to int, and its format
            // must be non-null.
            Fragment[] fragments = new Fragment[data.transactions.size()];
            for (int i = 0; i < fragments.length; i++) {
                QoEData.TransactionInfo fragment = data.transactions.get(i);

                // An error code of 0 means the fragment succeeded.
                boolean success = fragment.error == 0;

                Fragment fragmentEvent = new Fragment(fragment.index,
                        fragment.tid,
                        fragment.rid,
                        fragment.timeBase,
                        fragment.timeOffset,
                        fragment.size,
                        fragment.bitrate,
                        (int) (fragment.timestamp / 1000),
                        fragment.elapsed,
                        success, fragment.format.codecs,
                        fragment.format.width,
                        fragment.format.height);

                fragments[i] = fragmentEvent;
            }

            List<AdEvent2> adEvent2List = new ArrayList<>(data.adActions.size());
            for (QoEData.AdAction action : data.adActions) {
                // Ad action types map by name, with unknown as the fallback.
                Types.AdEventType eventType = Types.AdEventType.unknown;
                switch (action.type) {
                    case started:
                        eventType = Types.AdEventType.started;
                        break;
                    case completed:
                        eventType = Types.AdEventType.completed;
                        break;
                    case skipped:
                        eventType = Types.AdEventType.skipped;
                        break;
                    case clicked:
                        eventType = Types.AdEventType.clicked;
                        break;
                    default:
                        break;
                }
                adEvent2List.add(new AdEvent2(action.second, action.adId, action.position, eventType));
            }

            // Unlike the other event arrays, ad events are passed as null rather than as an empty
            // array when there are none.
            AdEvent2[] adEvent2s = null;
            if (!adEvent2List.isEmpty()) {
                adEvent2s = adEvent2List.toArray(new AdEvent2[adEvent2List.size()]);
            }

            ErrorEvent errorEvent = null;
            // A retry state becomes the single error event; without one the error event is null.
            if (data.retryState != null) {
                errorEvent = new ErrorEvent(data.retryState.startSecond, data.retryState.retryValue);
            }

            // Inside this inner try, a JSONException becomes IllegalStateException and a null
            // dereference becomes IllegalArgumentException; exceptions from the conversions above
            // are not wrapped.
            try {
                PlaybackUpdated playbackUpdated = new PlaybackUpdated(data.sessionId,
                        QoEManager.QoEUtils.currentTimeSeconds(),
                        readyTime,
                        firstFrameSec,
                        firstByteTime,
                        maxStallMs,
                        avgStallMs,
                        networkChanges,
                        null,
                        qualityChanges,
                        frameDropped,
                        data.retryCount,
                        bufferingInfo,
                        videoSizeChanged,
                        userEvents,
                        seekCompleted,
                        data.frameCount,
                        fragments,
                        adEvent2s,
                        errorEvent);

                return playbackUpdated.toJsonObject();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            } catch (NullPointerException e) {
                throw new IllegalArgumentException(e);
            }

        } finally {
            // Runs after success or after any exception, so clearEvents is called even when
            // building fails.
            data.clearEvents();
        }
    }
}
