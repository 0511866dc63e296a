/*
 * Builds and caches 256-entry lookup tables for 33 fixed tone-curve presets, each made of a value,
 * a red, a green and a blue control-point list. getCurveDB returns one lazily created instance,
 * and its constructor fills every preset list through initPoints while leaving the table cache
 * empty. getMappingForIndex returns the table for a slot and builds it on the first request. To
 * build it, createMappingForCurve turns the four point lists into iRCurve objects, and
 * createToneMapFromCurves samples them at inputs 0 to 255 into a 256 by 1 iRImage with four bytes
 * per entry. The finished image is kept in mMaps, so each slot's curves are sampled once per
 * instance.
 */
package com.jalvorix.misc;

import android.graphics.Point;
import android.graphics.PointF;

import com.jalvorix.generic.iRCurve;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;

import java.util.ArrayList;

/**
 * Holds the preset point lists and the per-slot table cache. The constructor is private, so in the
 * shown code every caller reaches the same instance through getCurveDB.
 */
public class iRCurveDB {

    private boolean debugCurve = false;

	/**
	 * These two counts add up to the 33 slots that initPoints fills, and their sum is the bound
	 * getMappingForIndex checks. The arrays in initPoints are sized with the literal 33, so
	 * changing either count also means changing those sizes.
	 */
	private static final int kNumColorEffects = 20;
    private static final int kNumGreyEffects = 13;


    /**
     * Created on the first getCurveDB call and kept from then on, so every caller shares the
     * presets and any tables already built.
     */
    private static iRCurveDB globalCurveDBInstance = null;

    /**
     * Parallel arrays indexed by slot: entry n of the four preset arrays together describe slot n.
     * mMaps[n] holds the table built from them, or null until that slot is first requested.
     */
    private ArrayList<Point>[] valuePresets;
	private ArrayList<Point>[] redPresets;
	private ArrayList<Point>[] greenPresets;
	private ArrayList<Point>[] bluePresets;
	/**
	 * Every entry starts as null, and createMappingForCurve is the only method that stores into
	 * this array.
	 */
	private iRImage[] mMaps;


	/**
	 * All preset lists are filled here, before any table can be requested.
	 */
	private iRCurveDB() {
        initPoints();
	}

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * the presets are built only once, during that first call.
     */
    public static iRCurveDB getCurveDB() {
        if (globalCurveDBInstance == null) {
            globalCurveDBInstance = new iRCurveDB();
        }
        return globalCurveDBInstance;
    }

	/**
	 * Returns the cached table for the slot and builds it first if needed. A first call costs four
	 * curve builds and 256 samples of each curve; later calls are one array read that returns the
	 * same image object. For example, index 33 returns null, while index 32 builds or returns the
	 * last preset.
	 */
	public iRImage getMappingForIndex(int index) {
		if (index>=kNumColorEffects + kNumGreyEffects) {
			return null;
		} else if (mMaps[index] != null) {
			return mMaps[index];
		} else {
			// Fills mMaps[index] as a side effect, and the next line reads that entry back.
			createMappingForCurve(index);
			return mMaps[index];
		}
	}


    /**
     * Turns one slot's four point lists into curves, samples them into a fresh 256 by 1 image and
     * stores the image in mMaps. The null check makes a second call for the same slot do nothing,
     * so the first image is kept.
     */
    private void createMappingForCurve(int index) {
        if (mMaps[index]==null) {
            // One pixel per possible 8-bit input. createToneMapFromCurves writes four bytes for
            // each of the 256 pixels, so this image's buffer must hold at least 1024 bytes.
            iRImage map = new iRImage(new iRSize(256, 1));

            //get the curves
            iRCurve valueCurve = createCurveFromArray(valuePresets[index]);
            iRCurve redCurve = createCurveFromArray(redPresets[index]);
            iRCurve greenCurve = createCurveFromArray(greenPresets[index]);
            iRCurve blueCurve = createCurveFromArray(bluePresets[index]);

            // All four curves are limited to the 0..255 range before they are sampled at the
            // integer inputs 0..255 in createToneMapFromCurves.
            valueCurve.setRange(0, 255);
            redCurve.setRange(0, 255);
            greenCurve.setRange(0, 255);
            blueCurve.setRange(0, 255);
            //create the maps
            createToneMapFromCurves(redCurve, greenCurve, blueCurve, valueCurve, map);
            // The image is stored only after the table is fully written, so a cached entry is
            // never a partly filled table.
            mMaps[index] = map;
        }
    }

    /**
     * Copies the points into a new iRCurve in list order, converting each integer Point to a
     * PointF. The list itself is left unchanged, and an empty list gives a curve with no points
     * added.
     */
    private iRCurve createCurveFromArray(ArrayList<Point> array) {
        iRCurve curve = new iRCurve();

        if (debugCurve) {
        }

        // The size is read once before the loop; the preset lists are filled only in initPoints,
        // so it stays the same while the loop runs.
        int count = array.size();
        for (int i=0; i<count; i++) {
            Point point = array.get(i);
            // Points are added in the order initPoints stored them, which is rising x from 0 to
            // 255.
            curve.addPoint(new PointF(point.x, point.y));
            if (debugCurve) {
            }
        }

        if (debugCurve) {
        }
        return curve;
    }

    /**
     * Turns a sampled curve output into an unsigned 8-bit byte by clamping it to 0..255 first, so
     * -3.5 gives 0 and 300 gives 255. A NaN input also ends up as 0: Math.max and Math.min pass
     * NaN through, and the int cast maps NaN to 0.
     */
    private byte clipColor(float f) {
        f = Math.max(0, Math.min(255, f));
        // The cast truncates toward zero instead of rounding, so an output of 127.99 is stored as
        // 127.
        int i = (int)f;
        // Values from 128 to 255 are stored as negative Java bytes, for example 200 becomes -56.
        // Readers must mask with 0xFF to get 200 back, as the second loop of
        // createToneMapFromCurves does.
        byte b = (byte)(i & 0xFF);
        return b;
    }

    /**
     * Fills the image buffer as 256 four-byte entries. The first pass stores, for input i, the
     * red, green, blue and value curve outputs at bytes 4i to 4i+3. The second pass replaces each
     * colour byte with the value curve's output at that byte. Entry i therefore ends as
     * value(red(i)), value(green(i)), value(blue(i)), while its fourth byte keeps value(i).
     */
    private void createToneMapFromCurves(iRCurve curveRed, iRCurve curveGreen, iRCurve curveBlue, iRCurve curveValue, iRImage map) {
        int index=0;
        // The buffer is written in place, so the caller's image holds the result and nothing is
        // returned.
        byte[] pixel = map.getByteBuffer();

        // This pass must finish for every input before the next loop starts. The next loop reads
        // the fourth bytes of entries anywhere in the table, not only entries it has already
        // visited.
        for (int i=0; i<256; i++) {
            pixel[index++] = clipColor(curveRed.getCurvePoint(i).y);
            pixel[index++] = clipColor(curveGreen.getCurvePoint(i).y);
            pixel[index++] = clipColor(curveBlue.getCurvePoint(i).y);
            // The value curve's output stays in the fourth byte of each entry and serves as the
            // lookup table for the second pass.
            pixel[index++] = clipColor(curveValue.getCurvePoint(i).y);
        }

        // pass each channel through the value curve stored in the fourth byte
        index = 0;
        for (int i=0; i<256; i++) {
            // Masking removes the sign extension of bytes above 127 and gives lookup positions
            // from 0 to 255; without it, a stored 200 would read as -56.
            int r = pixel[index + 0] & 0xFF;
            int g = pixel[index + 1] & 0xFF;
            int b = pixel[index + 2] & 0xFF;

            // The +3 picks the fourth byte of the entry at column r, so this relies on
            // getPixelIndex returning that entry's byte offset in the same buffer. Only bytes 0 to
            // 2 of an entry are overwritten, so the fourth bytes read here keep their first-pass
            // values for the whole loop. Worked case: if red gives 30 at input 10 and the value
            // curve gives 25 at input 30, byte 40 first holds 30 and then 25.
            pixel[index + 0] = pixel[map.getPixelIndex(r, 0) + 3];
            pixel[index + 1] = pixel[map.getPixelIndex(g, 0) + 3];
            pixel[index + 2] = pixel[map.getPixelIndex(b, 0) + 3];
            // Steps to the next four-byte entry, matching the index pattern of the first loop.
            index +=4;
        }
    }


	/**
	 * Allocates 33 slots of four empty lists each, then adds each slot's control points. Each list
	 * gives its points by rising x, starting at x 0 and ending at x 255, and the lists within a
	 * slot may differ in length. createToneMapFromCurves reads the y side of the sampled curves as
	 * each channel's output.
	 */
	private void initPoints() {
        //initPoints
		valuePresets = new ArrayList[33];
		redPresets = new ArrayList[33];
		greenPresets = new ArrayList[33];
		bluePresets = new ArrayList[33];
		mMaps = new iRImage[33];

		// Each slot gets four separate empty lists before any point is added, so the lines below
		// can add to any slot directly.
		for (int i=0; i< 33; i++) {
			valuePresets[i] = new ArrayList<Point>();
			redPresets[i] = new ArrayList<Point>();
			greenPresets[i] = new ArrayList<Point>();
			bluePresets[i] = new ArrayList<Point>();
		}

        // Every slot except 24 uses the two-point value list (0, 0) to (255, 255), and the red,
        // green and blue lists give each slot its own shape.
        valuePresets[0 ].add(new Point(0, 0)); valuePresets[0 ].add(new Point(255, 255));
        redPresets  [0 ].add(new Point(0, 0)); redPresets  [0 ].add(new Point(37, 31)); redPresets[0 ].add(new Point(123, 153)); redPresets[0 ].add(new Point(204, 211)); redPresets[0 ].add(new Point(255, 255));
        greenPresets[0 ].add(new Point(0, 0)); greenPresets[0 ].add(new Point(68, 56)); greenPresets[0 ].add(new Point(128, 128)); greenPresets[0 ].add(new Point(195, 185)); greenPresets[0 ].add(new Point(255, 255));
        bluePresets [0 ].add(new Point(0, 0)); bluePresets [0 ].add(new Point(35, 51)); bluePresets [0 ].add(new Point(77, 118)); bluePresets [0 ].add(new Point(202, 170)); bluePresets [0 ].add(new Point(255, 255));

        // Green in slot 1 has a single interior point while red and blue have two, and
        // createCurveFromArray copies whatever count is present.
        valuePresets[1 ].add(new Point(0, 0)); valuePresets[1 ].add(new Point(255, 255));
        redPresets  [1 ].add(new Point(0, 0)); redPresets  [1 ].add(new Point(28, 76)); redPresets[1 ].add(new Point(214, 200)); redPresets[1 ].add(new Point(255, 255));
        greenPresets[1 ].add(new Point(0, 0)); greenPresets[1 ].add(new Point(173, 203)); greenPresets[1 ].add(new Point(255, 255));
        bluePresets [1 ].add(new Point(0, 0)); bluePresets [1 ].add(new Point(77, 43)); bluePresets [1 ].add(new Point(178, 220)); bluePresets [1 ].add(new Point(255, 255));

        valuePresets[2 ].add(new Point(0, 0)); valuePresets[2 ].add(new Point(255, 255));
        redPresets  [2 ].add(new Point(0, 0)); redPresets  [2 ].add(new Point(63, 42)); redPresets[2 ].add(new Point(148, 187)); redPresets[2 ].add(new Point(255, 255));
        greenPresets[2 ].add(new Point(0, 0)); greenPresets[2 ].add(new Point(44, 35)); greenPresets[2 ].add(new Point(147, 185)); greenPresets[2 ].add(new Point(255, 255));
        bluePresets [2 ].add(new Point(0, 0)); bluePresets [2 ].add(new Point(70, 37)); bluePresets [2 ].add(new Point(144, 153)); bluePresets [2 ].add(new Point(255, 255));

        valuePresets[3 ].add(new Point(0, 0)); valuePresets[3 ].add(new Point(255, 255));
        // Not every list begins at (0, 0) or ends at (255, 255): here red starts at y 44, and blue
        // ends at y 206.
        redPresets  [3 ].add(new Point(0, 44)); redPresets  [3 ].add(new Point(176, 255)); redPresets[3 ].add(new Point(255, 255));
        greenPresets[3 ].add(new Point(0, 0)); greenPresets[3 ].add(new Point(191, 255)); greenPresets[3 ].add(new Point(255, 255));
        bluePresets [3 ].add(new Point(0, 0)); bluePresets [3 ].add(new Point(166, 155)); bluePresets [3 ].add(new Point(255, 206));

        valuePresets[4 ].add(new Point(0, 0)); valuePresets[4 ].add(new Point(255, 255));
        redPresets  [4 ].add(new Point(0, 0)); redPresets  [4 ].add(new Point(120, 202)); redPresets[4 ].add(new Point(255, 255));
        // Slot 4's green and blue lists hold only their two end points: (0, 62) to (255, 255) and
        // (0, 73) to (255, 182).
        greenPresets[4 ].add(new Point(0, 62)); greenPresets[4 ].add(new Point(255, 255));
        bluePresets [4 ].add(new Point(0, 73)); bluePresets [4 ].add(new Point(255, 182));

        valuePresets[5 ].add(new Point(0, 0)); valuePresets[5 ].add(new Point(255, 255));
        redPresets  [5 ].add(new Point(0, 0)); redPresets  [5 ].add(new Point(62, 128)); redPresets[5 ].add(new Point(157, 192)); redPresets[5 ].add(new Point(255, 255));
        greenPresets[5 ].add(new Point(0, 29)); greenPresets[5 ].add(new Point(58, 71)); greenPresets[5 ].add(new Point(183, 230)); greenPresets[5 ].add(new Point(255, 255));
        bluePresets [5 ].add(new Point(0, 28)); bluePresets [5 ].add(new Point(58, 67)); bluePresets [5 ].add(new Point(187, 215)); bluePresets [5 ].add(new Point(255, 255));

        valuePresets[6 ].add(new Point(0, 0)); valuePresets[6 ].add(new Point(255, 255));
        redPresets  [6 ].add(new Point(0, 0)); redPresets  [6 ].add(new Point(48, 1)); redPresets[6 ].add(new Point(148, 253)); redPresets[6 ].add(new Point(255, 255));
        greenPresets[6 ].add(new Point(0, 42)); greenPresets[6 ].add(new Point(183, 253)); greenPresets[6 ].add(new Point(255, 255));
        bluePresets [6 ].add(new Point(0, 42)); bluePresets [6 ].add(new Point(176, 180)); bluePresets [6 ].add(new Point(255, 194));


        valuePresets[7 ].add(new Point(0, 0)); valuePresets[7 ].add(new Point(255, 255));
        redPresets  [7 ].add(new Point(0, 0)); redPresets  [7 ].add(new Point(119, 144)); redPresets[7 ].add(new Point(255, 255));
        greenPresets[7 ].add(new Point(0, 0)); greenPresets[7 ].add(new Point(62, 1)); greenPresets[7 ].add(new Point(192, 248)); greenPresets[7 ].add(new Point(255, 255));
        bluePresets [7 ].add(new Point(0, 43)); bluePresets [7 ].add(new Point(255, 230));

        valuePresets[8 ].add(new Point(0, 0)); valuePresets[8 ].add(new Point(255, 255));
        redPresets  [8 ].add(new Point(0, 0)); redPresets  [8 ].add(new Point(67, 35)); redPresets[8 ].add(new Point(113, 141)); redPresets[8 ].add(new Point(193, 227)); redPresets[8 ].add(new Point(255, 255));
        greenPresets[8 ].add(new Point(0, 0)); greenPresets[8 ].add(new Point(28, 6)); greenPresets[8 ].add(new Point(81, 106)); greenPresets[8 ].add(new Point(174, 196)); greenPresets[8 ].add(new Point(255, 231));
        bluePresets [8 ].add(new Point(0, 61)); bluePresets [8 ].add(new Point(255, 209));

        valuePresets[9 ].add(new Point(0, 0)); valuePresets[9 ].add(new Point(255, 255));
        redPresets  [9 ].add(new Point(0, 26)); redPresets  [9 ].add(new Point(68, 61)); redPresets[9 ].add(new Point(143, 158)); redPresets[9 ].add(new Point(213, 201)); redPresets[9 ].add(new Point(255, 255));
        greenPresets[9 ].add(new Point(0, 21)); greenPresets[9 ].add(new Point(92, 78)); greenPresets[9 ].add(new Point(152, 152)); greenPresets[9 ].add(new Point(210, 204)); greenPresets[9 ].add(new Point(255, 255));
        bluePresets [9 ].add(new Point(0, 34)); bluePresets [9 ].add(new Point(87, 69)); bluePresets [9 ].add(new Point(146, 128)); bluePresets [9 ].add(new Point(216, 188)); bluePresets [9 ].add(new Point(255, 255));

        valuePresets[10].add(new Point(0, 0)); valuePresets[10].add(new Point(255, 255));
        redPresets  [10].add(new Point(0, 42)); redPresets  [10].add(new Point(92, 116)); redPresets[10].add(new Point(134, 178)); redPresets[10].add(new Point(255, 255));
        greenPresets[10].add(new Point(0, 0)); greenPresets[10].add(new Point(74, 53)); greenPresets[10].add(new Point(142, 140)); greenPresets[10].add(new Point(255, 255));
        bluePresets [10].add(new Point(0, 60)); bluePresets [10].add(new Point(73, 67)); bluePresets [10].add(new Point(131, 123)); bluePresets [10].add(new Point(210, 190)); bluePresets [10].add(new Point(255, 213));


        valuePresets[11].add(new Point(0, 0)); valuePresets[11].add(new Point(255, 255));
        redPresets  [11].add(new Point(0, 0)); redPresets  [11].add(new Point(94, 40)); redPresets[11].add(new Point(165, 202)); redPresets[11].add(new Point(255, 255));
        greenPresets[11].add(new Point(0, 0)); greenPresets[11].add(new Point(82, 37)); greenPresets[11].add(new Point(172, 205)); greenPresets[11].add(new Point(255, 255));
        bluePresets [11].add(new Point(0, 0)); bluePresets [11].add(new Point(48, 65)); bluePresets [11].add(new Point(203, 172)); bluePresets [11].add(new Point(255, 255));

        valuePresets[12].add(new Point(0, 0)); valuePresets[12].add(new Point(255, 255));
        redPresets  [12].add(new Point(0, 0)); redPresets  [12].add(new Point(71, 20)); redPresets[12].add(new Point(185, 212)); redPresets[12].add(new Point(255, 255));
        greenPresets[12].add(new Point(0, 17)); greenPresets[12].add(new Point(67, 37)); greenPresets[12].add(new Point(185, 186)); greenPresets[12].add(new Point(255, 199));
        bluePresets [12].add(new Point(0, 52)); bluePresets [12].add(new Point(178, 115)); bluePresets [12].add(new Point(255, 216));

        valuePresets[13].add(new Point(0, 0)); valuePresets[13].add(new Point(255, 255));
        redPresets  [13].add(new Point(0, 0)); redPresets  [13].add(new Point(75, 43)); redPresets[13].add(new Point(127, 134)); redPresets[13].add(new Point(206, 173)); redPresets[13].add(new Point(255, 255));
        greenPresets[13].add(new Point(0, 0)); greenPresets[13].add(new Point(78, 52)); greenPresets[13].add(new Point(183, 220)); greenPresets[13].add(new Point(255, 255));
        bluePresets [13].add(new Point(0, 0)); bluePresets [13].add(new Point(35, 59)); bluePresets [13].add(new Point(142, 116)); bluePresets [13].add(new Point(177, 204)); bluePresets [13].add(new Point(255, 255));

        valuePresets[14].add(new Point(0, 0)); valuePresets[14].add(new Point(255, 255));
        redPresets  [14].add(new Point(0, 0)); redPresets  [14].add(new Point(107, 142)); redPresets[14].add(new Point(255, 255));
        greenPresets[14].add(new Point(0, 0)); greenPresets[14].add(new Point(142, 111)); greenPresets[14].add(new Point(255, 255));
        // Blue in slot 14 has only two points, and their y values differ by just 2, from 126 to
        // 128.
        bluePresets [14].add(new Point(0, 126)); bluePresets [14].add(new Point(255, 128));

        valuePresets[15].add(new Point(0, 0)); valuePresets[15].add(new Point(255, 255));
        redPresets  [15].add(new Point(0, 51)); redPresets  [15].add(new Point(89, 89)); redPresets[15].add(new Point(255, 255));
        greenPresets[15].add(new Point(0, 0)); greenPresets[15].add(new Point(190, 181)); greenPresets[15].add(new Point(255, 213));
        bluePresets [15].add(new Point(0, 0)); bluePresets [15].add(new Point(143, 124)); bluePresets [15].add(new Point(255, 142));

        valuePresets[16].add(new Point(0, 0)); valuePresets[16].add(new Point(255, 255));
        redPresets  [16].add(new Point(0, 0)); redPresets  [16].add(new Point(47, 3)); redPresets[16].add(new Point(110, 169)); redPresets[16].add(new Point(178, 255)); redPresets[16].add(new Point(255, 255));
        greenPresets[16].add(new Point(0, 0)); greenPresets[16].add(new Point(52, 12)); greenPresets[16].add(new Point(144, 185)); greenPresets[16].add(new Point(209, 254)); greenPresets[16].add(new Point(255, 255));
        bluePresets [16].add(new Point(0, 0)); bluePresets [16].add(new Point(28, 7)); bluePresets [16].add(new Point(122, 97)); bluePresets [16].add(new Point(227, 246)); bluePresets [16].add(new Point(255, 255));

        valuePresets[17].add(new Point(0, 0)); valuePresets[17].add(new Point(255, 255));
        redPresets  [17].add(new Point(0, 16)); redPresets  [17].add(new Point(65, 40)); redPresets[17].add(new Point(194, 190)); redPresets[17].add(new Point(255, 230));
        greenPresets[17].add(new Point(0, 13)); greenPresets[17].add(new Point(51, 51)); greenPresets[17].add(new Point(103, 130)); greenPresets[17].add(new Point(255, 232));
        bluePresets [17].add(new Point(0, 34)); bluePresets [17].add(new Point(122, 142)); bluePresets [17].add(new Point(255, 179));

        valuePresets[18].add(new Point(0, 0)); valuePresets[18].add(new Point(255, 255));
        redPresets  [18].add(new Point(0, 0)); redPresets  [18].add(new Point(78, 48)); redPresets[18].add(new Point(170, 207)); redPresets[18].add(new Point(255, 255));
        greenPresets[18].add(new Point(0, 0)); greenPresets[18].add(new Point(49, 38)); greenPresets[18].add(new Point(166, 218)); greenPresets[18].add(new Point(255, 255));
        bluePresets [18].add(new Point(0, 0)); bluePresets [18].add(new Point(84, 50)); bluePresets [18].add(new Point(170, 205)); bluePresets [18].add(new Point(255, 255));

        valuePresets[19].add(new Point(0, 0)); valuePresets[19].add(new Point(255, 255));
        redPresets  [19].add(new Point(0, 0)); redPresets  [19].add(new Point(123, 211)); redPresets[19].add(new Point(255, 255));
        greenPresets[19].add(new Point(0, 0)); greenPresets[19].add(new Point(255, 255));
        bluePresets [19].add(new Point(0, 0)); bluePresets [19].add(new Point(189, 103)); bluePresets [19].add(new Point(255, 255));



        // From here on the slots lie past the first kNumColorEffects entries, and the table
        // building treats them exactly like the earlier slots.
        valuePresets[20].add(new Point(0, 0)); valuePresets[20].add(new Point(255, 255));
        redPresets  [20].add(new Point(0, 0)); redPresets  [20].add(new Point(71, 41)); redPresets[20].add(new Point(169, 247)); redPresets[20].add(new Point(255, 255));
        greenPresets[20].add(new Point(0, 0)); greenPresets[20].add(new Point(103, 158)); greenPresets[20].add(new Point(255, 255));
        bluePresets [20].add(new Point(0, 34)); bluePresets [20].add(new Point(255, 193));

        valuePresets[21].add(new Point(0, 0)); valuePresets[21].add(new Point(255, 255));
        redPresets  [21].add(new Point(0, 0)); redPresets  [21].add(new Point(76, 44)); redPresets[21].add(new Point(183, 204)); redPresets[21].add(new Point(255, 255));
        greenPresets[21].add(new Point(0, 0)); greenPresets[21].add(new Point(108, 111)); greenPresets[21].add(new Point(204, 218)); greenPresets[21].add(new Point(255, 255));
        bluePresets [21].add(new Point(0, 0)); bluePresets [21].add(new Point(255, 255));

        valuePresets[22].add(new Point(0, 0)); valuePresets[22].add(new Point(255, 255));
        redPresets  [22].add(new Point(0, 0)); redPresets  [22].add(new Point(82, 48)); redPresets[22].add(new Point(174, 221)); redPresets[22].add(new Point(255, 255));
        greenPresets[22].add(new Point(0, 0)); greenPresets[22].add(new Point(255, 255));
        bluePresets [22].add(new Point(0, 0)); bluePresets [22].add(new Point(84, 20)); bluePresets [22].add(new Point(164, 171)); bluePresets [22].add(new Point(255, 255));

        valuePresets[23].add(new Point(0, 0)); valuePresets[23].add(new Point(255, 255));
        redPresets  [23].add(new Point(0, 0)); redPresets  [23].add(new Point(255, 255));
        greenPresets[23].add(new Point(0, 0)); greenPresets[23].add(new Point(74, 50)); greenPresets[23].add(new Point(148, 144)); greenPresets[23].add(new Point(255, 255));
        bluePresets [23].add(new Point(0, 0)); bluePresets [23].add(new Point(81, 21)); bluePresets [23].add(new Point(174, 162)); bluePresets [23].add(new Point(255, 203));

        // Slot 24 is the only slot whose value list is not (0, 0) to (255, 255). Its red, green
        // and blue lists match slot 25's, so the two slots differ only in this value curve.
        valuePresets[24].add(new Point(0, 0)); valuePresets[24].add(new Point(62, 26)); valuePresets[24].add(new Point(120, 165)); valuePresets[24].add(new Point(255, 255));
        redPresets  [24].add(new Point(0, 0)); redPresets  [24].add(new Point(255, 255));
        greenPresets[24].add(new Point(0, 0)); greenPresets[24].add(new Point(255, 255));
        bluePresets [24].add(new Point(0, 0)); bluePresets [24].add(new Point(71, 54)); bluePresets [24].add(new Point(189, 213)); bluePresets [24].add(new Point(255, 255));

        valuePresets[25].add(new Point(0, 0)); valuePresets[25].add(new Point(255, 255));
        redPresets  [25].add(new Point(0, 0)); redPresets  [25].add(new Point(255, 255));
        greenPresets[25].add(new Point(0, 0)); greenPresets[25].add(new Point(255, 255));
        bluePresets [25].add(new Point(0, 0)); bluePresets [25].add(new Point(71, 54)); bluePresets [25].add(new Point(189, 213)); bluePresets [25].add(new Point(255, 255));


        valuePresets[26].add(new Point(0, 0)); valuePresets[26].add(new Point(255, 255));
        redPresets  [26].add(new Point(0, 0)); redPresets  [26].add(new Point(88, 91)); redPresets[26].add(new Point(178, 224)); redPresets[26].add(new Point(255, 255));
        greenPresets[26].add(new Point(0, 0)); greenPresets[26].add(new Point(114, 117)); greenPresets[26].add(new Point(184, 212)); greenPresets[26].add(new Point(255, 255));
        bluePresets [26].add(new Point(0, 0)); bluePresets [26].add(new Point(204, 162)); bluePresets [26].add(new Point(255, 255));

        valuePresets[27].add(new Point(0, 0)); valuePresets[27].add(new Point(255, 255));
        redPresets  [27].add(new Point(0, 0)); redPresets  [27].add(new Point(61, 40)); redPresets[27].add(new Point(126, 168)); redPresets[27].add(new Point(255, 255));
        greenPresets[27].add(new Point(0, 0)); greenPresets[27].add(new Point(255, 255));
        bluePresets [27].add(new Point(0, 0)); bluePresets [27].add(new Point(127, 84)); bluePresets [27].add(new Point(255, 255));

        valuePresets[28].add(new Point(0, 0)); valuePresets[28].add(new Point(255, 255));
        redPresets  [28].add(new Point(0, 0)); redPresets  [28].add(new Point(59, 91)); redPresets[28].add(new Point(164, 223)); redPresets[28].add(new Point(255, 255));
        greenPresets[28].add(new Point(0, 0)); greenPresets[28].add(new Point(98, 109)); greenPresets[28].add(new Point(158, 203)); greenPresets[28].add(new Point(255, 255));
        bluePresets [28].add(new Point(0, 0)); bluePresets [28].add(new Point(36, 63)); bluePresets [28].add(new Point(197, 168)); bluePresets [28].add(new Point(255, 255));

        valuePresets[29].add(new Point(0, 0)); valuePresets[29].add(new Point(255, 255));
        redPresets  [29].add(new Point(0, 0)); redPresets  [29].add(new Point(47, 61)); redPresets[29].add(new Point(112, 186)); redPresets[29].add(new Point(255, 255));
        greenPresets[29].add(new Point(0, 0)); greenPresets[29].add(new Point(255, 255));
        bluePresets [29].add(new Point(0, 41)); bluePresets [29].add(new Point(165, 100)); bluePresets [29].add(new Point(255, 255));

        valuePresets[30].add(new Point(0, 0)); valuePresets[30].add(new Point(255, 255));
        redPresets  [30].add(new Point(0, 0)); redPresets  [30].add(new Point(44, 30)); redPresets[30].add(new Point(117, 138)); redPresets[30].add(new Point(223, 216)); redPresets[30].add(new Point(255, 255));
        // Slot 30 keeps green and blue as the two-point (0, 0) to (255, 255) lists and shapes only
        // red.
        greenPresets[30].add(new Point(0, 0)); greenPresets[30].add(new Point(255, 255));
        bluePresets [30].add(new Point(0, 0)); bluePresets [30].add(new Point(255, 255));

        valuePresets[31].add(new Point(0, 0)); valuePresets[31].add(new Point(255, 255));
        redPresets  [31].add(new Point(0, 24)); redPresets  [31].add(new Point(255, 255));
        greenPresets[31].add(new Point(0, 0)); greenPresets[31].add(new Point(66, 74)); greenPresets[31].add(new Point(150, 190)); greenPresets[31].add(new Point(255, 255));
        bluePresets [31].add(new Point(0, 0)); bluePresets [31].add(new Point(72, 35)); bluePresets [31].add(new Point(169, 222)); bluePresets [31].add(new Point(255, 255));

        // Slot 32 is the last slot and the highest index getMappingForIndex will build.
        valuePresets[32].add(new Point(0, 0)); valuePresets[32].add(new Point(255, 255));
        redPresets  [32].add(new Point(0, 0)); redPresets  [32].add(new Point(46, 75)); redPresets[32].add(new Point(200, 170)); redPresets[32].add(new Point(255, 255));
        greenPresets[32].add(new Point(0, 0)); greenPresets[32].add(new Point(255, 255));
        bluePresets [32].add(new Point(0, 0)); bluePresets [32].add(new Point(74, 40)); bluePresets [32].add(new Point(179, 208)); bluePresets [32].add(new Point(255, 255));
	}

}
