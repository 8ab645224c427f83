/*
 * A seek bar drawn and driven vertically: measuring and sizing hand swapped dimensions to the
 * horizontal parent, onDraw rotates the canvas so the parent's track runs bottom to top, and
 * touches map height to progress with the top as maximum. A dark strip and tick marks, optionally
 * repeated on the opposite edge, are drawn beneath the thumb.
 */
package com.bridalin.microphone.cast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public final class VerticalSeekBar extends AppCompatSeekBar {
  private boolean bothSides;
  private final Paint backgroundPaint;
  private final Paint tickPaint;
  private final float density;

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // After the rotation and shift, canvas x runs from 0 at the bottom to the height at the top,
    // and canvas y runs across the width.
    canvas.rotate(-90.0F);
    canvas.translate(-(float) getHeight(), 0.0F);
    final float p = AndroidExtensionsKt.roundScaledProduct(2.0F, density);
    final float n = (float) (getHeight() - getPaddingLeft() - getPaddingRight()) + p;
    final float n2 = (float) (getPaddingLeft()) - p / 2;
    final Drawable thumb = getThumb();
    final int intrinsicWidth = thumb.getIntrinsicWidth();
    int saveCount = canvas.save();
    canvas.translate(n2 - (float) (intrinsicWidth / 2), (float) (getWidth() / 2) - AndroidExtensionsKt.roundScaledProduct(5.0F, density));
    canvas.drawRect(0.0F, 0.0F, n + intrinsicWidth, AndroidExtensionsKt.roundScaledProduct(10.0F, density), backgroundPaint);
    canvas.restoreToCount(saveCount);
    // Spacing puts the first and last tick centers on the track ends: with height 500, paddings of
    // 20 and p of 4, n is 464, n2 is 18 and the step is 460/12, so centers fall at 20 and 480.
    final float n3 = (n - p) / 12;
    saveCount = canvas.save();
    canvas.translate(n2, 0.0F);
    // 13 tick marks along the track
    int i = 0;
    do {
      canvas.drawRect(0.0F, 0.0F, p, p, tickPaint);
      canvas.translate(n3, 0.0F);
    } while (i++ != 12);
    canvas.restoreToCount(saveCount);
    if (bothSides) {
      saveCount = canvas.save();
      // The second row sits against the far edge, at width minus p.
      canvas.translate(n2, (float) getWidth() - p);
      i = 0;
      do {
        canvas.drawRect(0.0F, 0.0F, p, p, tickPaint);
        canvas.translate(n3, 0.0F);
      } while (i++ != 12);
      canvas.restoreToCount(saveCount);
    }
    // Drawn last so progress and thumb appear over the strip and ticks.
    super.onDraw(canvas);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Specs go in swapped and the result is swapped back, so the parent measures a horizontal bar
    // whose length becomes this view's height.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
    super.onSizeChanged(h, w, oldHeight, oldWidth);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }
    final int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE: {
        // Progress falls as the touch moves down: max 100, height 200 and y 50 give 100 - 25 = 75.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        break;
      }
      default:
    }
    return true;
  }

  public final void setBothSides(boolean bothSides) {
    this.bothSides = bothSides;
  }

  @Override
  public synchronized void setProgress(int value) {
    final int w = getWidth();
    final int h = getHeight();
    super.setProgress(value);
    // Replays the size change with width and height swapped so the parent lays out track and thumb
    // again after each progress change.
    onSizeChanged(getWidth(), getHeight(), w, h);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Paint paint = new Paint();
    paint.setColor(ResourcesCompat.getColor(getResources(), R.color.darkGrey, null));
    paint.setStrokeWidth(0.0F);
    paint.setStyle(Paint.Style.FILL);
    this.backgroundPaint = paint;
    paint = new Paint();
    paint.setColor(ResourcesCompat.getColor(getResources(), R.color.lightWhite, null));
    paint.setStrokeWidth(0.0F);
    paint.setStyle(Paint.Style.FILL);
    this.tickPaint = paint;
    // Density comes from the system display metrics, not the view's own resources.
    final Resources system = Resources.getSystem();
    final float density = system.getDisplayMetrics().density;
    this.density = density;
    this.setThumb(VectorDrawableCompat.create(getResources(), R.drawable.seek_thumb, null));
  }
}
