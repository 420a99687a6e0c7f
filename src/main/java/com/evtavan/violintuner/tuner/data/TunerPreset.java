/*
 * Mutable holder for a preset: tuningKeys holds name/value pairs, and pitches pairs each pitch
 * name with its own list of name/key pairs. Both lists start empty, and TunerPresetLoader fills
 * only pitches.
 */
package com.evtavan.violintuner.tuner.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TunerPreset {
    public List<Pair<String, String>> tuningKeys;
    public List<Pair<String, List<Pair<String, String>>>> pitches;

    public TunerPreset() {
        tuningKeys = new ArrayList<Pair<String, String>>();
        pitches = new ArrayList<Pair<String, List<Pair<String, String>>>>();
    }
}
