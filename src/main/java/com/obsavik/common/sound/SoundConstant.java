package com.obsavik.common.sound;

/**
 * Sound tables for SoundManager and SoundThread. An index into bgm or se is the sound number the
 * callers pass in, so entries must never be reordered or removed without updating every caller.
 */
public class SoundConstant {

    /**
     * Resource ids handed to MediaPlayer.create by PlayBGM. An index at or past the length is
     * ignored.
     */
    public static final int[]bgm =
            {
                    2131427328,
                    2131427329,
            };

    /**
     * Resource ids loaded into the SoundPool by SoundThread.LoadSE. The per-sound cache arrays in
     * SoundThread are sized from this length.
     */
    public static final int[]se =
            {
                    2131427334,
                    2131427335,
                    2131427336,
                    2131427337,
                    2131427338,
                    2131427339,
                    2131427340,
                    2131427341,
                    2131427342,
                    2131427343,
                    2131427344,
                    2131427345,
                    2131427346,
                    2131427367,
                    2131427368,
                    2131427369,
                    2131427370,
                    2131427365,
                    2131427354,
                    2131427366,
                    2131427349,
                    2131427348,
                    2131427347,
                    2131427355,
                    2131427350,
                    2131427352,
                    2131427353,
                    2131427356,
                    2131427357,
                    2131427351,
                    2131427359,
                    2131427360,
                    2131427364,
                    2131427361,
                    2131427362,
                    2131427363,
                    2131427330,
                    2131427331,
                    2131427358,
                    2131427332,
                    2131427333,
            };
}
