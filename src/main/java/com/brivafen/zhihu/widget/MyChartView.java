/*
 * Draws a monthly line chart from a map of day to value. SetTuView or the setters store the data
 * and scale. onDraw draws the axes, y labels every pjvalue, x labels every five days, and a
 * smoothed red curve through the points sorted by day. Nothing is drawn until a map is set, and
 * the setters do not call invalidate, so new data appears on the next redraw.
 */
package com.brivafen.zhihu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 体温曲线图：横轴为一个月的日期（1-31），纵轴从 0 到 totalvalue，每 pjvalue 一格
 */
public class MyChartView extends View {

	public enum Mstyle {
		Curve
	}

	private HashMap<Integer, Double> map;
	/**
	 * Value at the top of the plot area. y() divides by it, so it must not be 0.
	 */
	private int totalvalue = 50;
	/**
	 * Step between y labels; it must be positive for the label loop to end.
	 */
	private int pjvalue = 10;
	private String xstr = "";
	private String ystr = "";
	/**
	 * Top and bottom margins in pixels. The bottom one leaves room for the day labels, which are
	 * drawn 30 px below the axis.
	 */
	private int margint = 20;
	private int marginb = 50;
	private Mstyle mstyle = Mstyle.Curve;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置数据、纵轴最大值、每格的值和两个轴的单位
	 */
	public void SetTuView(HashMap<Integer, Double> map, int totalvalue, int pjvalue, String xstr,
			String ystr, boolean isylineshow) {
		this.map = map;
		this.totalvalue = totalvalue;
		this.pjvalue = pjvalue;
		this.xstr = xstr;
		this.ystr = ystr;
	}

	public void setTotalvalue(int totalvalue) {
		this.totalvalue = totalvalue;
	}

	public void setPjvalue(int pjvalue) {
		this.pjvalue = pjvalue;
	}

	public void setMap(HashMap<Integer, Double> map) {
		this.map = map;
	}

	public void setMargint(int margint) {
		this.margint = margint;
	}

	public void setMarginb(int marginb) {
		this.marginb = marginb;
	}

	public void setMstyle(Mstyle mstyle) {
		this.mstyle = mstyle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 还没有数据时什么也不画
		if (map == null) {
			return;
		}
		// A fixed 60 px on the left holds the y labels, which are drawn from x 0.
		int left = 60;
		int right = getWidth() - 20;
		int top = margint;
		int bottom = getHeight() - marginb;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setTextSize(20);
		paint.setColor(Color.GRAY);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		for (int v = 0; v <= totalvalue; v += pjvalue) {
			canvas.drawText(v + ystr, 0, y(v, top, bottom), paint);
		}
		// Labels land on days 1, 6, 11, 16, 21, 26 and 31.
		for (int day = 1; day <= 31; day += 5) {
			canvas.drawText(day + xstr, x(day, left, right), bottom + 30, paint);
		}

		// Sorting the keys makes the path run left to right, whatever order the map iterates in.
		List<Integer> days = new ArrayList<Integer>(map.keySet());
		Collections.sort(days);
		Path path = new Path();
		float lastX = 0, lastY = 0;
		for (int i = 0; i < days.size(); i++) {
			float px = x(days.get(i), left, right);
			float py = y(map.get(days.get(i)), top, bottom);
			if (i == 0) {
				path.moveTo(px, py);
			} else {
				// 以两点中间为控制点画平滑曲线
				float cx = (lastX + px) / 2;
				// Both control points sit at the middle x, one at the previous height and one at
				// the new height, so each segment leaves and arrives level.
				path.cubicTo(cx, lastY, cx, py, px, py);
			}
			canvas.drawCircle(px, py, 4, paint);
			lastX = px;
			lastY = py;
		}
		// Points were filled in gray during the loop. The path is stroked in red afterwards, so
		// the curve is drawn over them.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		canvas.drawPath(path, paint);
	}

	private float x(int day, int left, int right) {
		// Day 1 maps to left and day 31 to right. With left 60 and right 660, day 16 gives 60 +
		// 600*15/30 = 360.
		return left + (right - left) * (day - 1) / 30f;
	}

	private float y(double value, int top, int bottom) {
		// Value 0 sits on bottom and totalvalue on top. With top 20, bottom 520 and totalvalue 50,
		// value 37 gives 520 - 500*37/50 = 150.
		return (float) (bottom - (bottom - top) * value / totalvalue);
	}
}
