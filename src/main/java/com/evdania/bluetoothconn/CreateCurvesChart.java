/*
 * Builds a line ChartActivity Intent from static fields that callers fill before execute, with the
 * x labels cut from a string.
 */
package com.evdania.bluetoothconn;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The curve chart of the analysis screen: the series in values as lines against the time labels.
 * Callers set the title, axis titles and values first.
 */
public class CreateCurvesChart {
	public static String title = "";
	public static String x_title = "";
	public static String y_title = "";
	public static List<double[]> values = new ArrayList<double[]>();

	/** timeSeries holds the x labels, space-separated, one a point. */
	public Intent execute(Context context, String timeSeries, double y_min, double y_max) {
		return ChartActivity.intent(context, false, title, x_title, y_title,
				timeSeries.trim().split(" "), values, y_min, y_max);
	}
}
