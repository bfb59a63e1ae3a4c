/*
 * Opens product photos in a full-screen dialog with a "n / total" label, a close button, the
 * photo, and previous/next buttons. show() keeps the current index in a one-element array that the
 * button lambdas change. A shared runnable then resets the zoom, clears the image and tag, loads
 * the new address through Images.load, and updates the label and button states. ZoomPhoto handles
 * pinch zoom from 1 to 4, double-tap toggling between 1 and 2.5, and one-finger panning held
 * inside bound().
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

final class PhotoViewer {
	private static final class ZoomPhoto extends ImageView {
		private final ScaleGestureDetector scaleDetector;
		private final GestureDetector gestures;
		private float zoom = 1;
		private float offsetX = 0;
		private float offsetY = 0;
		private float lastX;
		private float lastY;

		ZoomPhoto(Context context) {
			super(context);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
			setClickable(true);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Bound runs after zoom changes because a smaller zoom leaves less room to
					// pan.
					zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
					bound();
					invalidate();
					return true;
				}
			});
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent event) {
					// Returning true from onDown keeps the detector reporting the taps and double
					// taps that follow.
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent event) {
					// Offsets reset because zoom 1 leaves no room to pan, and 2.5 starts from the
					// centre.
					zoom = zoom > 1 ? 1 : 2.5f;
					offsetX = 0;
					offsetY = 0;
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					performClick();
					return true;
				}
			});
		}

		private void bound() {
			// Example: width 1000 at zoom 2 gives a limit of 500, since the doubled image reaches
			// 500 px past each side. At zoom 1 the limit is 0, so panning is off.
			float limitX = getWidth() * (zoom - 1) / 2;
			float limitY = getHeight() * (zoom - 1) / 2;
			offsetX = Math.max(-limitX, Math.min(limitX, offsetX));
			offsetY = Math.max(-limitY, Math.min(limitY, offsetY));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			// Translating before the centred scale keeps offsets in screen pixels rather than
			// scaled units.
			canvas.translate(offsetX, offsetY);
			canvas.scale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
			super.onDraw(canvas);
			canvas.restore();
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			// The limits depend on width and height, so they are reapplied on resize.
			bound();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaleDetector.onTouchEvent(event);
			gestures.onTouchEvent(event);
			// Panning uses only one finger and stops while a pinch is in progress.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				offsetX += event.getX() - lastX;
				offsetY += event.getY() - lastY;
				bound();
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}

		@Override
		public boolean performClick() {
			return super.performClick();
		}

		void reset() {
			zoom = 1;
			offsetX = offsetY = 0;
			invalidate();
		}
	}

	static void show(Activity activity, JSONArray images, int index) {
		// Returns without showing anything when there is no image or the activity is finishing.
		if (activity.isFinishing() || images == null || images.length() == 0)
			return;
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		LinearLayout top = new LinearLayout(activity);
		top.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = new TextView(activity);
		label.setTextColor(0xFF172236);
		label.setGravity(Gravity.CENTER);
		Button close = new Button(activity);
		close.setText(I18n.t("Cerrar"));
		close.setOnClickListener(view -> dialog.dismiss());
		top.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		top.addView(close);
		root.addView(top);
		ZoomPhoto photo = new ZoomPhoto(activity);
		photo.setContentDescription(I18n.t("Fotografía del producto"));
		// Width −1 is MATCH_PARENT. Height 0 with weight 1 gives the photo the space left between
		// the bars.
		root.addView(photo, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout actions = new LinearLayout(activity);
		Button previous = new Button(activity);
		Button next = new Button(activity);
		previous.setText(I18n.t("Anterior"));
		next.setText(I18n.t("Siguiente"));
		actions.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		actions.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(actions);
		actions.setVisibility(images.length() > 1 ? View.VISIBLE : View.GONE);
		// The index is clamped, so 7 with 3 images becomes 2 and −1 becomes 0. The array lets the
		// lambdas change it.
		int[] current = { Math.max(0, Math.min(index, images.length() - 1)) };
		Runnable show = () -> {
			photo.reset();
			photo.setImageDrawable(null);
			photo.setTag(null);
			Images.load(photo, images.optString(current[0]));
			// Shown 1-based, so index 0 of 3 reads "1 / 3".
			label.setText((current[0] + 1) + " / " + images.length());
			previous.setEnabled(current[0] > 0);
			next.setEnabled(current[0] < images.length() - 1);
		};
		previous.setOnClickListener(view -> {
			if (current[0] > 0) {
				current[0]--;
				show.run();
			}
		});
		next.setOnClickListener(view -> {
			if (current[0] < images.length() - 1) {
				current[0]++;
				show.run();
			}
		});
		dialog.setOnDismissListener(dialogInterface -> photo.setTag(null));
		dialog.setContentView(root);
		dialog.show();
		// The size is set after show() so the dialog window is stretched to fill the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Called last, after the buttons are wired, to display the first chosen photo.
		show.run();
	}
}
