/*
 * Maps an 88-entry list of note names to equal-tempered frequencies derived from a reference
 * pitch, and finds the note nearest a measured frequency together with a clamped needle
 * deflection. A name's list position is its semitone step, and frequencyOfStep turns that step
 * into hertz, so nearestNote, indexOfNote, noteDistance and resolveFlat all depend on list order.
 * One eagerly created instance holds the list.
 */
package com.evtavan.violintuner.tuner.pitch;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

/**
 * NoteScale is a singleton class that maps note names to frequencies
 */
public class NoteScale {

    /**
     * Built during class initialisation, so noteNames is already filled by the time getInstance
     * returns.
     */
    private static NoteScale instance = new NoteScale();
    /**
     * The index is the semitone step: 0 is the lowest note and 87 the highest. The list is public
     * and mutable, and changing it changes which frequency each name gets.
     */
    public ArrayList<String> noteNames = null;

    private NoteScale(){
        ensureLoaded();
    }

    /**
     * Scales so that an offset equal to range gives 90, then clamps to -90..90; an offset of 5
     * with a range of 13.08 gives about 34.4.
     */
    private float toDegrees(float above, float range) {
        //90deg is the maximum deflection displayed on either side of the compass
        return Math.max(-90.f, Math.min(90.f, above * 90.f / range));
    }

    public static NoteScale getInstance() {
        return instance;
    }

    /**
     * Each step multiplies by the twelfth root of two, and dividing by 16 puts step 0 four octaves
     * below stdPitch. With stdPitch 440, step 0 is 27.5 Hz and step 48, the name a1, is exactly
     * 440 Hz.
     */
    private float frequencyOfStep(int stepAboveC2, float stdPitch) {
        return (float)(stdPitch * Math.pow(2.f, stepAboveC2 / 12.f) / 16.0d);
    }

    private void ensureLoaded() {
        if (noteNames != null) {
            return;
        }

        populateNotes();
    }

    private void populateNotes() {
        noteNames = new ArrayList<>();
        noteNames.add("A2");
        noteNames.add("♯A2");
        noteNames.add("B2");
        noteNames.add("C1");
        noteNames.add("♯C1");
        noteNames.add("D1");
        noteNames.add("♯D1");
        noteNames.add("E1");
        noteNames.add("F1");
        noteNames.add("♯F1");
        noteNames.add("G1");
        noteNames.add("♯G1");
        noteNames.add("A1");
        noteNames.add("♯A1");
        noteNames.add("B1");
        noteNames.add("C");
        noteNames.add("♯C");
        noteNames.add("D");
        noteNames.add("♯D");
        noteNames.add("E");
        noteNames.add("F");
        noteNames.add("♯F");
        noteNames.add("G");
        noteNames.add("♯G");
        noteNames.add("A");
        noteNames.add("♯A");
        noteNames.add("B");
        noteNames.add("c");
        noteNames.add("♯c");
        noteNames.add("d");
        noteNames.add("♯d");
        noteNames.add("e");
        noteNames.add("f");
        noteNames.add("♯f");
        noteNames.add("g");
        noteNames.add("♯g");
        noteNames.add("a");
        noteNames.add("♯a");
        noteNames.add("b");
        noteNames.add("c1");
        noteNames.add("♯c1");
        noteNames.add("d1");
        noteNames.add("♯d1");
        noteNames.add("e1");
        noteNames.add("f1");
        noteNames.add("♯f1");
        noteNames.add("g1");
        noteNames.add("♯g1");
        noteNames.add("a1");
        noteNames.add("♯a1");
        noteNames.add("b1");
        noteNames.add("c2");
        noteNames.add("♯c2");
        noteNames.add("d2");
        noteNames.add("♯d2");
        noteNames.add("e2");
        noteNames.add("f2");
        noteNames.add("♯f2");
        noteNames.add("g2");
        noteNames.add("♯g2");
        noteNames.add("a2");
        noteNames.add("♯a2");
        noteNames.add("b2");
        noteNames.add("c3");
        noteNames.add("♯c3");
        noteNames.add("d3");
        noteNames.add("♯d3");
        noteNames.add("e3");
        noteNames.add("f3");
        noteNames.add("♯f3");
        noteNames.add("g3");
        noteNames.add("♯g3");
        noteNames.add("a3");
        noteNames.add("♯a3");
        noteNames.add("b3");
        noteNames.add("c4");
        noteNames.add("♯c4");
        noteNames.add("d4");
        noteNames.add("♯d4");
        noteNames.add("e4");
        noteNames.add("f4");
        noteNames.add("♯f4");
        noteNames.add("g4");
        noteNames.add("♯g4");
        noteNames.add("a4");
        noteNames.add("♯a4");
        noteNames.add("b4");
        noteNames.add("c5");
    }

    /**
     * Counts semitones by list position; an unknown name counts as position 0.
     */
    public int noteDistance(String note1, String note2) {
        return Math.abs(indexOfNote(note1) - indexOfNote(note2));
    }

    public Pair<String, Float> nearestNote(float frequency, float stdPitch) {
        ensureLoaded();

        int nUBoundIdx = noteNames.size() - 1; //C5
        int nLBoundIdx = 0; //A2

        // Ends when the bounds are neighbours. If the frequency lies inside the scale, it sits
        // between their frequencies; otherwise the bounds end at 0 and 1 or at 86 and 87. With
        // stdPitch 440 and 445 Hz, the midpoints 43, 65, 54, 48, 51 and 49 leave bounds 48 (440
        // Hz) and 49 (about 466.16 Hz).
        while ((nLBoundIdx < nUBoundIdx) && (nLBoundIdx+1 < nUBoundIdx)) {
            int nMidIdx = (nUBoundIdx + nLBoundIdx) / 2;

            float freqAtMid = frequencyOfStep(nMidIdx, stdPitch);

            if (frequency < freqAtMid) {
                nUBoundIdx = nMidIdx;
            } else if (frequency > freqAtMid) {
                nLBoundIdx = nMidIdx;
            } else {
                return new Pair<>(noteNames.get(nMidIdx), 0.f);
            }
        }

        //finding out difference to lower and upper bound and we'll take nearest
        float Flower = frequencyOfStep(nLBoundIdx, stdPitch);
        float Fupper = frequencyOfStep(nUBoundIdx, stdPitch);

        float DiffToL = frequency - frequencyOfStep(nLBoundIdx, stdPitch);
        float DiffToH = frequency - frequencyOfStep(nUBoundIdx, stdPitch);

        // Half the gap between the neighbours, so a reading at the midpoint maps to full
        // deflection; in the 445 Hz case this is about 13.08. When the bounds are equal, the lower
        // frequency is used instead of a zero gap.
        float range = Flower != Fupper ? ((Fupper - Flower) / 2.f) : Flower;

        // The closer neighbour wins, and a tie goes to the upper note. For 445 Hz the gaps are 5
        // and about -21.16, so a1 is returned with about 34.4; a positive value means the reading
        // is above the note.
        if (Math.abs(DiffToL) < Math.abs(DiffToH)) {
            float degrees = toDegrees(DiffToL, range);
            return new Pair<>(noteNames.get(nLBoundIdx), degrees);
        } else {
            float degrees = toDegrees(DiffToH, range);
            return new Pair<>(noteNames.get(nUBoundIdx), degrees);
        }
    }

    /**
     * Exact, case-sensitive scan; an absent or null name yields 0, the same result as the first
     * note.
     */
    public int indexOfNote(String note) {
        int nIndex = 0;

        //If entire note name specified, find that
        for (int i = 0; i < NoteScale.getInstance().noteNames.size(); i++) {
            if (TextUtils.equals(note, NoteScale.getInstance().noteNames.get(i))) {
                nIndex = i;
                break;
            }
        }
        return nIndex;
    }

    public float frequencyOfNote(String noteName, float stdPitch) {
        return frequencyOfStep(indexOfNote(noteName), stdPitch);
    }

    /**
     * Drops the leading flat symbol char and returns the note one semitone below the rest,
     * or the first note of the scale when the rest is unknown
     *
     * @param original input String, possibly with flat symbol char
     * @return the resolved note name, or the input when it has no flat symbol
     */
    public String resolveFlat(String original) {
        if (TextUtils.isEmpty(original)) {
            return original;
        }

        // The first character is the one dropped. ♭B leaves B at index 26 and returns ♯A at 25; an
        // unknown remainder gives index 0, and Math.max keeps the result at the first note.
        if (original.contains("♭")) {
            String note = original.substring(1, original.length());
            return noteNames.get(Math.max(0, indexOfNote(note) - 1));
        }
        return original;
    }
}
