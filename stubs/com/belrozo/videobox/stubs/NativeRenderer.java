/*
 * Stand-in for the SDK's native video renderer: it draws nothing, and keeps what each call sets on a
 * render unit or GL group so that the callers' results can be read.
 */
package com.belrozo.videobox.stubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class NativeRenderer {
    public static class Unit {
        public final long handle = nextHandle.incrementAndGet();
        public final boolean hidden;
        public final boolean share;
        public final int sessionId;
        public String name;
        public int viewWidth;
        public int viewHeight;
        public int left;
        public int top;
        public int width;
        public int height;
        public final int[] region = new int[4];
        public long subscribedUserId;
        public int videoType;
        public int aspectMode;
        public boolean focus;
        public boolean userNameVisible;
        public boolean borderVisible;
        public int backgroundColor;
        public boolean showAudioOff;
        public int idleCalls;
        public int myselfStateUpdates;
        public boolean created;
        public boolean cleared;
        public boolean destroyed;

        Unit(boolean hidden, boolean share, int sessionId) {
            this.hidden = hidden;
            this.share = share;
            this.sessionId = sessionId;
        }

        public void setRect(int viewWidth, int viewHeight, int left, int top, int width, int height) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return (name == null ? (hidden ? "hidden" : "unit") : name) + "{session " + sessionId + ", user " + subscribedUserId
                    + ", type " + videoType + ", focus " + focus + ", rect " + left + "," + top + " " + width + "x" + height
                    + (destroyed ? ", destroyed" : "") + "}";
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong();
    public static volatile int initializeCalls;
    public static final List<Unit> units = new CopyOnWriteArrayList<>();
    /** How often each GL group ran, and the groups that were removed. */
    public static final Map<Integer, Integer> glRuns = new ConcurrentHashMap<>();
    public static final List<Integer> removedGroups = new CopyOnWriteArrayList<>();

    public static void initialize() {
        initializeCalls++;
    }

    public static Unit createUnit(boolean hidden, boolean share, int sessionId) {
        Unit unit = new Unit(hidden, share, sessionId);
        units.add(unit);
        return unit;
    }

    public static Unit findUnit(long handle) {
        for (Unit unit : units) {
            if (unit.handle == handle) {
                return unit;
            }
        }
        return null;
    }

    public static void glRun(int groupIndex) {
        glRuns.merge(groupIndex, 1, Integer::sum);
    }

    public static void removeGroup(int groupIndex) {
        removedGroups.add(groupIndex);
    }

    public static void reset() {
        units.clear();
        glRuns.clear();
        removedGroups.clear();
    }
}
