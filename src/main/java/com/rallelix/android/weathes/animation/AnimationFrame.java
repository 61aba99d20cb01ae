/*
 * Holds one animation frame's type, position and UTC and local time strings, and turns a
 * '#'-separated list of 'utc:local' pairs into such frames through parse.
 */
package com.rallelix.android.weathes.animation;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.util.ArrayList;

public class AnimationFrame {
    static private TagLogger log = FileLogger.getLogger(AnimationFrame.class.getSimpleName());

    private int type;
    private int index;
    private String utcTime;
    private String localTime;

    public AnimationFrame(int type, int index, String utcTime, String localTime) {
        log.debug("new Animation - type:" + type + " index:" + index
                + " utc:" + utcTime + " local:" + localTime);
        this.type = type;
        this.index = index;
        this.utcTime = utcTime;
        this.localTime = localTime;
    }

    public String getLocalTime() {
        return localTime;
    }

    public String getUtcTime() {
        return utcTime;
    }

    @Override
    public String toString() {
        return "local: " + localTime + "; utc: " + utcTime;
    }

    public int getType() {
        return type;
    }

    /**
     * @param in File input
     * @return {@link java.util.ArrayList} of {@link com.rallelix.android.weathes.animation.AnimationFrame}
     */
    public static ArrayList parse(int type, String in) {
        // Raw list whose elements are all AnimationFrame objects.
        ArrayList animationFrames = new ArrayList();
        String[] animations = in.split("#");
        // Fewer than nine pieces is rejected with an error log and null. For example, "a:b#c:d"
        // gives two pieces, so callers must check for null.
        if (animations.length >= 9) {
            for (int i = 0; i < animations.length; i++) {
                String[] tme = animations[i].split(":");
                // Pieces that do not split into exactly two parts on ':' are skipped, but i stays
                // the piece's position, so indexes can have gaps: if piece 2 is malformed, the
                // frames get 0, 1, 3 and on.
                if (tme.length == 2) {
                    animationFrames.add(new AnimationFrame(type, i, tme[0], tme[1]));
                }
            }
            return animationFrames;
        } else {
            log.error("Animation.parse: only " + animations.length + " elements");
        }
        return null;
    }
}
