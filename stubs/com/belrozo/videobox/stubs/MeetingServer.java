/*
 * Stand-in for the meeting's conference engine and server (native code and a remote service in the
 * real SDK). It keeps the meeting state that the conf objects report; a host or test sets it.
 */
package com.belrozo.videobox.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeetingServer {
    /** Node ids of the users in the meeting, in join order, with their on-hold flag. */
    public static final Map<Long, Boolean> users = new LinkedHashMap<>();
    public static volatile boolean inMeeting;
    public static volatile boolean cleaningUp;
    public static volatile boolean rendererCreationBlocked;
    public static long myNodeId;
    public static long activeUserId;
    public static boolean manualMode;
    public static long selectedUser;
    public static boolean focusModeEnabled;
    public static boolean defaultActiveVideo;
    public static boolean activeUserSubscription;

    /** Joins myself, then the others, and creates the conf app. */
    public static synchronized void join(long myself, long... others) {
        users.clear();
        users.put(myself, false);
        for (long other : others) {
            users.put(other, false);
        }
        myNodeId = myself;
        inMeeting = true;
    }

    public static synchronized void leave() {
        users.clear();
        inMeeting = false;
        cleaningUp = false;
        rendererCreationBlocked = false;
        myNodeId = activeUserId = selectedUser = 0;
        manualMode = focusModeEnabled = defaultActiveVideo = activeUserSubscription = false;
    }
}
