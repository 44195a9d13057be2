/*
 * Builds a bar ChartActivity Intent from static fields that callers fill before execute. The
 * fields keep their values from one chart to the next.
 */
package com.evdania.bluetoothconn;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar chart of the analysis screen: each series in values as bars, one a channel. Callers set
 * the title, axis titles and values first.
 */
public class CreateBarChart {
	public static String title = "";
	public static String x_title = "";
	public static String y_title = "";
	public static List<double[]> values = new ArrayList<double[]>();

	public Intent execute(Context context, double y_min, double y_max) {
		// Column j of every series sits under SERIES_NAMES[j], so each series holds one value a
		// channel.
		return ChartActivity.intent(context, true, title, x_title, y_title,
				ChartActivity.SERIES_NAMES, values, y_min, y_max);
	}
}
