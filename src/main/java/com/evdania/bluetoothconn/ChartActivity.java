/*
 * Shows one chart built from intent extras. intent packs the title, axis titles, labels and series
 * into an Intent; onCreate unpacks them into a ChartView; onDraw lays everything out again from
 * the view's current size on every draw. Series are coloured and named by their index, cycling
 * through the six COLORS and SERIES_NAMES.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;

import java.util.List;

/**
 * The chart screen of CreateCurvesChart and CreateBarChart: draws the series that it is handed,
 * with the title and axis titles, on a plain Canvas.
 */
public class ChartActivity extends Activity {
	/**
	 * Also the x labels of the bar chart, one column a channel, and the legend text by series
	 * index.
	 */
	static final String[] SERIES_NAMES = { "AE1", "AE2", "AE3", "RF1", "RF2", "RF3" };
	private static final int[] COLORS = { Color.RED, Color.rgb(0, 150, 0), Color.BLUE,
			Color.rgb(230, 120, 0), Color.MAGENTA, Color.rgb(0, 150, 150) };

	static Intent intent(Context context, boolean bars, String title, String xTitle, String yTitle,
			String[] labels, List<double[]> values, double yMin, double yMax) {
		Intent intent = new Intent(context, ChartActivity.class);
		intent.putExtra("bars", bars);
		intent.putExtra("title", title);
		intent.putExtra("x_title", xTitle);
		intent.putExtra("y_title", yTitle);
		intent.putExtra("labels", labels);
		// The list becomes a double[][], which the intent stores as a Serializable and onCreate
		// casts back.
		intent.putExtra("values", values.toArray(new double[values.size()][]));
		intent.putExtra("y_min", yMin);
		intent.putExtra("y_max", yMax);
		return intent;
	}

	ChartView mChart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		mChart = new ChartView(this, intent.getBooleanExtra("bars", false),
				intent.getStringExtra("title"), intent.getStringExtra("x_title"),
				intent.getStringExtra("y_title"), intent.getStringArrayExtra("labels"),
				(double[][]) intent.getSerializableExtra("values"),
				intent.getDoubleExtra("y_min", 0), intent.getDoubleExtra("y_max", 100));
		setContentView(mChart);
	}

	static class ChartView extends View {
		final boolean bars;
		final String title, xTitle, yTitle;
		final String[] labels;
		final double[][] values;
		final double yMin, yMax;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartView(Context context, boolean bars, String title, String xTitle, String yTitle,
				String[] labels, double[][] values, double yMin, double yMax) {
			super(context);
			this.bars = bars;
			this.title = title;
			this.xTitle = xTitle;
			this.yTitle = yTitle;
			this.labels = labels;
			this.values = values;
			this.yMin = yMin;
			this.yMax = yMax;
			setBackgroundColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// 14 dp of text. At density 2 that is 28 px, giving a left margin of 112 and a top
			// margin of 84, and leaving 140 px at the bottom for x labels, the x title and the
			// legend.
			float text = 14 * getResources().getDisplayMetrics().density;
			float left = text * 4, top = text * 3, right = getWidth() - text;
			float bottom = getHeight() - text * 5;
			float width = right - left, height = bottom - top;
			// Guards against an empty or inverted range: with yMin and yMax both 5, values map as
			// if the range were 1, and the ticks read 5 to 6.
			double range = yMax > yMin ? yMax - yMin : 1;
			// The longest series sets the number of columns for every series.
			int points = 0;
			for (double[] series : values) {
				points = Math.max(points, series.length);
			}

			paint.setTextSize(text);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2f, text * 1.5f, paint);
			canvas.drawText(xTitle, left + width / 2, getHeight() - text, paint);
			// right of the axis, so that it clears the top tick's number on the left
			canvas.drawText(yTitle, left + 4 + paint.measureText(yTitle) / 2, top - text / 2, paint);
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			// Five ticks at the quarters: yMin 0 and yMax 100 give 0, 25, 50, 75 and 100, rounded
			// to whole numbers.
			for (int k = 0; k <= 4; k++) {
				double v = yMin + range * k / 4;
				canvas.drawText(String.format("%.0f", v), left - 4, bottom - height * k / 4, paint);
			}

			// x labels, as many as fit
			paint.setTextAlign(Paint.Align.CENTER);
			// Each point owns a column slot wide, and its label, point or bar sits at the column's
			// centre. A width of 560 with 10 points gives a slot of 56.
			float slot = points > 0 ? width / points : width;
			// Labels keep about four text heights apart: text 14 and slot 28 give step ceil(56 /
			// 28) = 2, so every other label is drawn.
			int step = Math.max(1, (int) Math.ceil(text * 4 / slot));
			for (int j = 0; j < labels.length; j += step) {
				canvas.drawText(labels[j], left + slot * (j + 0.5f), bottom + text * 1.5f, paint);
			}

			for (int i = 0; i < values.length; i++) {
				paint.setColor(COLORS[i % COLORS.length]);
				double[] series = values[i];
				if (bars) {
					paint.setStyle(Paint.Style.FILL);
					// With six series a bar is slot / 7 wide. Every series' bar in one column has
					// the same x, so later series are drawn over earlier ones.
					float barWidth = slot / (values.length + 1);
					for (int j = 0; j < series.length; j++) {
						// NaN and zero both leave the column empty for this series.
						if (Double.isNaN(series[j]) || series[j] == 0) {
							continue;
						}
						// centred in its column, under that column's label
						float x = left + slot * (j + 0.5f) - barWidth / 2;
						float y = bottom - (float) ((series[j] - yMin) / range * height);
						canvas.drawRect(x, y, x + barWidth, bottom, paint);
					}
				} else {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(2);
					Path path = new Path();
					for (int j = 0; j < series.length; j++) {
						float x = left + slot * (j + 0.5f);
						float y = bottom - (float) ((series[j] - yMin) / range * height);
						if (j == 0) {
							path.moveTo(x, y);
						} else {
							path.lineTo(x, y);
						}
					}
					canvas.drawPath(path, paint);
				}
				// legend
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.LEFT);
				// Legend names sit in one row, width / 6 apart, by series index.
				canvas.drawText(SERIES_NAMES[i % SERIES_NAMES.length],
						left + (width / SERIES_NAMES.length) * i, getHeight() - text * 2.5f, paint);
			}
		}
	}
}
