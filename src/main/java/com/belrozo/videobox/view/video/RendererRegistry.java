/*
 * Maps each GL group index to its renderer in a concurrent map, which VideoRenderer's constructor
 * fills; a second register replaces the first, and get answers null after release.
 */
package com.belrozo.videobox.view.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live renderer of each GL group. */
public class RendererRegistry {
    private static final Map<Integer, VideoRenderer> renderers = new ConcurrentHashMap<>();

    static void register(int groupIndex, VideoRenderer renderer) {
        renderers.put(groupIndex, renderer);
    }

    public static VideoRenderer get(int groupIndex) {
        return renderers.get(groupIndex);
    }

    public static void releaseGroup(int groupIndex) {
        renderers.remove(groupIndex);
    }
}
