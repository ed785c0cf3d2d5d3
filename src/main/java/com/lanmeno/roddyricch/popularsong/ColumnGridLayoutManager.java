package com.lanmeno.roddyricch.popularsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  protected int spanCount;
  private final int defaultSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.defaultSpanCount = spanCount;
  }

  /**
   * Picks the span count, from defaultSpanCount up to defaultSpanCount plus 8, whose column width
   * is closest to the reference width divided by defaultSpanCount.
   */
  protected final int calculateSpanCount(final int defaultSpanCount) {
    // If there's no recyclerView available, return the default value
    final RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView == null) return defaultSpanCount;
    // If the recyclerView hasn't been laid out yet, register an observer to be
    // called when it has and return the default value
    final int width = recyclerView.getWidth();
    // Width is 0 before layout. A new listener is added on each such call, and each one removes
    // itself after the first layout.
    if (width == 0) {
      // Observe the tree so we can update span counts when needed
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      SpanUpdateListener listener = new SpanUpdateListener(recyclerView);
      observer.addOnGlobalLayoutListener(listener);
      return defaultSpanCount;
    }
    // Get the desired column width for the current context
    final Context context = recyclerView.getContext();
    if (!ScreenUtils.isColumnSizingEnabled(context)) return defaultSpanCount;
    // For example, a reference width of 1080 with a default of 2 gives a desired column width of
    // 540. A width of 2200 then tries 1100, 733, 550 and 440, and picks 4 spans.
    final int desiredWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
    // Loop through and figure out which column width most exactly matches our
    // desired width
    int closestSpan = defaultSpanCount;
    int closestDelta = Integer.MAX_VALUE;
    int lastDelta = Integer.MAX_VALUE;
    for (int i = 0; i < 9; i++) {
      // Calculate the absolute delta between this span's column width and our
      // desired column width
      final int spanCount = defaultSpanCount + i;
      final int colWidth = width / spanCount;
      final int delta = Math.abs(colWidth - desiredWidth);
      // If it's the lowest yet, this is the closest so far
      if (delta < closestDelta) {
        closestSpan = spanCount;
        closestDelta = delta;
      }
      // Otherwise, if the delta has started to rise, we're past the closest
      // value, so we can stop
      else if (delta > lastDelta) break;
      // Remember the current delta for next iteration
      lastDelta = delta;
    }
    return closestSpan;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    this.recyclerViewRef = new WeakReference<>(recyclerView);
    // The span count given at construction is the starting point, so attaching again gives the
    // same count.
    this.setSpanCount(this.calculateSpanCount(this.defaultSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Clears the reference so a detached view makes calculateSpanCount return the default without
    // measuring.
    this.recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Keeps a copy of the grid's own count.
    this.spanCount = spanCount;
  }

  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanUpdateListener(RecyclerView recyclerView) {
      super();
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Remove the listener
      final RecyclerView view = this.recyclerView;
      // The removeOnGlobalLayoutListener name exists only from API 16, so older versions use the
      // deprecated name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Update the span count now that the view has been laid out
      ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(defaultSpanCount));
    }
  }
}
