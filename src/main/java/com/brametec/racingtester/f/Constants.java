/*
 * Fixed tables of test distances, pacing bands and speed ranges, each with a metric set and an
 * imperial set; distances are in meters.
 */
package com.brametec.racingtester.f;

public class Constants {

	/**
	 * Distances to test
	 * In meters
	 */
	public static final int[] distanceRangesMetric = {
			500,
			1000
		};
	
	public static final int[] distanceRangesImperial = {
			402,
			804
	};
	
	/**
	 * Pacing bands
	 */
	public static final int[] pacingBandsMetric = {
		50,
		75,
		100,
		125
	};
	
	public static final int[] pacingBandsImperial = {
		30,
		45,
		60,
		75
	};
	
	/**
	 * Speed bands kmh labels
	 */
	public static final String[] speedRangeLabelsKmh = {
		"50 - 0 km/h",
		"100 - 50 km/h",
		"150 - 100 km/h",
		"200 - 150 km/h"
	};
	
	/**
	 * Lines up by index with speedRangeLabelsKmh: entry i is the upper speed of label i, e.g. 100
	 * for "100 - 50 km/h".
	 */
	public static final int[] speedRangeTargetsKmh = {
		50,
		100,
		150,
		200
	};
	
	/**
	 * Speed bands mph labels
	 */
	public static final String[] speedRangeLabelsMph = {
		"30 - 0 mph",
		"60 - 30 mph",
		"90 - 60 mph",
		"120 - 90 mph"
	};
	
	public static final int[] speedRangeTargetsMph = {
		30,
		60,
		90,
		120
	};
}
