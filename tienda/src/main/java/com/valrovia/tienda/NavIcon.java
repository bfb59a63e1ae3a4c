/*
 * Draws one of four outline icons on a 24×24 design grid, scaled to the view's size. Kind 0 is a
 * roofed house with a door, 1 is four squares, 2 is a box with an arched handle, and any other
 * value draws a head with shoulders. Every stroke uses the given color with round caps and joins.
 */
package com.valrovia.tienda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NavIcon extends View {
	private final int color;
	private final int kind;

	NavIcon(Context context, int kind, int color) {
		super(context);
		this.kind = kind;
		this.color = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Grid units map to the view's size; a non-square view stretches the icon.
		canvas.scale(getWidth() / 24f, getHeight() / 24f);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		// The width is in grid units, so strokes scale with the view.
		paint.setStrokeWidth(1.8f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (kind == 0) {
			Path path = new Path();
			path.moveTo(3, 10);
			path.lineTo(12, 3);
			path.lineTo(21, 10);
			path.moveTo(5, 9);
			path.lineTo(5, 21);
			path.lineTo(10, 21);
			path.lineTo(10, 14);
			path.lineTo(14, 14);
			path.lineTo(14, 21);
			path.lineTo(19, 21);
			path.lineTo(19, 9);
			canvas.drawPath(path, paint);
		} else if (kind == 1) {
			canvas.drawRoundRect(3, 3, 10, 10, 1, 1, paint);
			canvas.drawRoundRect(14, 3, 21, 10, 1, 1, paint);
			canvas.drawRoundRect(3, 14, 10, 21, 1, 1, paint);
			canvas.drawRoundRect(14, 14, 21, 21, 1, 1, paint);
		} else if (kind == 2) {
			canvas.drawRoundRect(4, 7, 20, 21, 2, 2, paint);
			canvas.drawArc(8, 2, 16, 12, 180, 180, false, paint);
		} else {
			canvas.drawCircle(12, 7, 4, paint);
			// This is the top half of an oval centred at y 20.5, so the shoulders span y 13 to
			// 20.5, inside the grid.
			canvas.drawArc(4, 13, 20, 28, 180, 180, false, paint);
		}
		canvas.restore();
	}
}
