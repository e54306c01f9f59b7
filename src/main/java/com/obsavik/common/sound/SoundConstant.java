/*
 * Maps small integer indices to raw audio resource IDs: bgm holds two background tracks (indices 0
 * to 1) and se holds 41 sound effects (indices 0 to 40). SoundManager and SoundThread take these
 * indices, not resource IDs. They use the array lengths as upper bounds in their range checks and
 * to size the per-effect cache arrays. Appending an entry here makes the new index usable with no
 * other change, while reordering shifts what every existing index plays.
 */
package com.obsavik.common.sound;

import com.obsavik.magic.R;

public class SoundConstant {

    public static final int[]bgm =
            {
                    R.raw.bgm_0,
                    R.raw.bgm_1,
            };

    public static final int[]se =
            {
                    R.raw.se_00,
                    R.raw.se_01,
                    R.raw.se_02,
                    R.raw.se_03,
                    R.raw.se_04,
                    R.raw.se_05,
                    R.raw.se_06,
                    R.raw.se_07,
                    R.raw.se_08,
                    R.raw.se_09,
                    R.raw.se_10,
                    R.raw.se_11,
                    R.raw.se_12,
                    R.raw.se_13,
                    R.raw.se_14,
                    R.raw.se_15,
                    R.raw.se_16,
                    R.raw.se_17,
                    R.raw.se_18,
                    R.raw.se_19,
                    R.raw.se_20,
                    R.raw.se_21,
                    R.raw.se_22,
                    R.raw.se_23,
                    R.raw.se_24,
                    R.raw.se_25,
                    R.raw.se_26,
                    R.raw.se_27,
                    R.raw.se_28,
                    R.raw.se_29,
                    R.raw.se_30,
                    R.raw.se_31,
                    R.raw.se_32,
                    R.raw.se_33,
                    R.raw.se_34,
                    R.raw.se_35,
                    R.raw.se_36,
                    R.raw.se_37,
                    R.raw.se_38,
                    R.raw.se_39,
                    R.raw.se_40,
            };
}
