/*
 * A single shared instance answers three video-option questions by reading MeetingServer's static
 * flags on every call, so a change to those flags shows up at the next call and nothing is cached
 * here.
 */
package us.zoom.internal.jni.helper;

import com.belrozo.videobox.stubs.MeetingServer;

/** The meeting's video options, as the conference engine reports them. */
public class ZoomMeetingSDKMeetingHelper {
    private static final ZoomMeetingSDKMeetingHelper instance = new ZoomMeetingSDKMeetingHelper();

    public static ZoomMeetingSDKMeetingHelper getInstance() {
        return instance;
    }

    public boolean isFocusModeEnabled() {
        return MeetingServer.focusModeEnabled;
    }

    public boolean useDefaultActiveVideo() {
        return MeetingServer.defaultActiveVideo;
    }

    public boolean useActiveUserSubscription() {
        return MeetingServer.activeUserSubscription;
    }
}
