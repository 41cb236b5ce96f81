/*
 * Draws a scrollable weight graph over a time window, with optional body-fat labels, notes and tap
 * popups, and turns touch gestures into zooming, paging and selection. A window of start and end
 * times, a day count per screen and an averaging span are kept in fields and copied into a shared
 * GraphTraits object, which the background, data and note layers read when they redraw.
 * updateLayout recomputes the vertical range, grid, labels, layer widths and target summary from
 * the stores and then invalidates the layers, so it must run after any change to the window or the
 * data. Overscrolling past either edge slides in an arrow, and releasing past the threshold loads
 * an adjacent window. Taps and long presses find the nearest plotted weight and show an info or
 * edit popup anchored to it.
 */
package jp.belrovan.simpleweight.graph;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import app.measure.DateUtils;
import app.measure.DayRanges;
import app.measure.MeasurementStore;
import app.measure.TimedValue;
import app.measure.UiUtils;

import app.notes.NoteStore;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.note.Note;

import graphing.GraphTraits;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

/**
 * A FrameLayout that serves as its own touch, gesture, scale and popup listener. Touch events
 * reach it only through the data layer, which gets this view as its touch listener in
 * onFinishInflate.
 */
public class GraphView extends FrameLayout implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, NoteSummaryView.NoteSummaryListener {
    /**
     * Days shown per screen width. It is zero until the first setWindow, so resizeLayers divides
     * by zero if it runs before a window is set.
     */
    private int numDays;
    /**
     * The loaded window spans this many screens, so with 7 days per screen and a factor of 3,
     * setWindowAround loads 21 days.
     */
    private int screenFactor;

    /**
     * Set on each gesture down and cleared only by resetTouchDown. While it is set, a scroll hides
     * a fully shown info popup.
     */
    private boolean touchDown;
    private long endTime;
    private long startTime;
    private final int maxScrollDays;
    private final int minScrollDays;
    /**
     * A tap further than this from the nearest plot's drawn point selects nothing (see
     * findPlotAt).
     */
    private final float tapSlop = UiUtils.dpToPx(100, getContext());
    /**
     * Drag distance at which the overscroll arrow is fully slid in and can latch a page load.
     */
    private final int overScrollThreshold;
    private final float density = 4.0f;
    private int averageRange;
    private float gridStep;
    private float labelStep;
    /**
     * Cached window bounds; zero means not yet computed. getMaxTimeLimit and getMinTimeLimit fill
     * them lazily, and setAverageRange zeroes them.
     */
    private long maxTimeLimit;
    private long minTimeLimit;
    /**
     * Latched by a touch overscroll past the threshold. onScrollReleased reads it to decide
     * whether to load another window.
     */
    private boolean arrowFlipped;
    private boolean hasNotes;
    private boolean hasLeftOverflow;
    private boolean hasRightOverflow;
    private boolean ignoreOverScroll;
    private boolean scrollPending;
    /**
     * Set by single and double taps; onDoubleTap uses it as the zoom centre.
     */
    private Point lastTapPoint;
    /**
     * A plot whose popup is waiting for the next scroll change, set by selectPlot when it must
     * scroll first.
     */
    private TimedValue pendingPlot;
    /**
     * The plot the popups refer to. The edit and delete callbacks pass its timestamp to the
     * delegate.
     */
    private TimedValue selectedPlot;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private GraphDelegate delegate;

    private GraphTraits traits;
    private MeasurementStore dataStore;
    private NoteStore noteStore;
    private AppSettings settings;
    private GraphBGLayer backgroundLayer;
    private GraphNoteLayer noteLayer;
    private GraphLayer dataLayer;
    private GraphScrollView scrollView;
    private LinearLayout leftLabels;
    private LinearLayout rightLabels;
    private ImageView arrowImage;
    private ImageView emptyImage;
    private TextView summaryText;
    private TextView placeholderText;
    private RelativeLayout popupContainer;
    private NoteSummaryView infoPopup;
    private NoteSummaryView editPopup;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxScrollDays = 7;
        this.minScrollDays = 3;
        this.overScrollThreshold = UiUtils.dpToPx(100, getContext());
        init(context);
    }

    /**
     * Sizes each layer to the window's full width at the current zoom. pixPerMsec fits numDays
     * onto the view's width. For example, a 1080 px view showing 7 days of a 21-day window gives
     * layers 3240 px wide.
     */
    private void resizeLayers() {
        float pixPerMsec = getWidth() / (numDays * 24.0f * 60 * 60 * 1000);
        long msSpan = endTime - startTime;
        int layerWidth = Math.round(msSpan * pixPerMsec);

        // The height is MATCH_PARENT; only the width tracks the time span.
        LayoutParams bgParams = new LayoutParams(layerWidth, LayoutParams.MATCH_PARENT);
        backgroundLayer.setLayoutParams(bgParams);

        LayoutParams noteParams = new LayoutParams(layerWidth, LayoutParams.MATCH_PARENT);
        // The note layer stops 40 dp above the bottom, while the data layer uses the traits'
        // bottom padding.
        noteParams.bottomMargin = UiUtils.dpToPx(40, getContext());
        noteLayer.setLayoutParams(noteParams);

        LayoutParams dataParams = new LayoutParams(layerWidth, LayoutParams.MATCH_PARENT);
        dataParams.bottomMargin = UiUtils.dpToPx(traits.bottomPadding(), getContext());
        dataLayer.setLayoutParams(dataParams);
    }

    /**
     * Anchors the info popup on a plot. timeToX gives a position in layer coordinates, so the
     * current scroll offset is subtracted to get a position on screen.
     */
    private void showPopupAt(TimedValue plot, boolean isScroll) {
        Point refPt = new Point(timeToX(plot.timestamp) - scrollView.getScrollX(), weightToY(plot.value));
        placePopup(infoPopup, refPt);
        infoPopup.setAlpha(0.0f);
        infoPopup.setVisibility(VISIBLE);

        // After a scroll the popup fades in over 200 ms; otherwise it appears at once at full
        // alpha.
        if (isScroll) {
            infoPopup.animate().alpha(1.0f).setDuration(200L);
        } else {
            infoPopup.setAlpha(1.0f);
        }
    }

    /**
     * Euclidean distance in pixels between two points.
     */
    private float distance(PointF start, PointF end) {
        return (float) Math.sqrt(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2));
    }

    /**
     * Picks a grid step of 1, 2 or 5 times a power of ten, sized to the span. For example, a span
     * of 3.8 gives exp 0 and fraction 3.8, so the step is 0.5; a span of 12 gives exp 1 and
     * fraction 1.2, so the step is 0.2 × 10 = 2. The span must be positive, or log10 gives an
     * infinite or NaN exponent.
     */
    private float calcGridStep(float minWeightF, float maxWeightF) {
        double diff = maxWeightF - minWeightF;
        double exp = Math.floor(Math.log10(diff));
        double fraction = diff / Math.pow(10, exp);

        double factor;
        if (fraction <= 2.0) {
            factor = 0.2;
            fraction = Math.pow(10, exp);
        } else if (fraction <= 5.0) {
            factor = 0.5;
            fraction = Math.pow(10, exp);
        } else {
            factor = 1.0;
            fraction = Math.pow(10, exp);
        }

        return (float) (factor * fraction);
    }

    /**
     * Works out the right-axis body-fat label range in stored units, so that
     * traits.gridValues.size() steps cover the data. For example, with fat values 20000 to 27000
     * and 6 grid lines, the raw step is 7000 / 5 = 1400, which rounds up to 2000. The labels then
     * start at 18000 and end at 18000 + 2000 × 7 = 32000, and drawLabels(true) shows 30 down to
     * 20.
     */
    private void calcLabelRange() {
        TimedValue minVal = new TimedValue();
        TimedValue maxVal = new TimedValue();
        dataStore.fillBodyFatBounds(minVal, maxVal, startTime, endTime);
        int minWeight = minVal.value;
        int maxWeight = maxVal.value;

        // An empty or flat range is widened by 1000 stored units, which keeps the step positive.
        if (maxWeight <= minWeight) {
            maxWeight = minWeight + 1000;
        }

        int nGridValues = traits.gridValues.size();

        if (1 < nGridValues) {
            // Integer division happens before the result is stored in the float field.
            labelStep = (maxWeight - minWeight) / (nGridValues - 1);
        } else {
            labelStep = maxWeight - minWeight;
        }

        double exp = Math.floor(Math.log10(labelStep));
        // Rounds the step up to one significant digit, for example 1400 to 2000 or 230 to 300.
        labelStep = (int) (Math.ceil((labelStep) / (Math.pow(10, exp))) * Math.pow(10, exp));

        // One step of headroom below the minimum. labelEnd adds nGridValues + 1 steps from there,
        // so each grid line gets a label.
        int labelStart = (int) (minWeight - labelStep);
        int labelEnd = Math.round(labelStart + labelStep * (nGridValues + 1));

        traits.labelStart = labelStart;
        traits.labelEnd = labelEnd;
    }

    /**
     * Sets traits.minWeight and traits.maxWeight, the stored-unit bounds the layers and weightToY
     * map against. It also sets gridStep in display units. traits.fitToWindow is passed to the
     * store's bounds lookup.
     */
    private void calcYRange() {
        TimedValue minVal = new TimedValue();
        TimedValue maxVal = new TimedValue();
        dataStore.fillWeightBounds(minVal, maxVal, startTime, endTime, traits.fitToWindow);
        int minWeight = minVal.value;
        int maxWeight = maxVal.value;

        if (maxWeight <= minWeight) {
            maxWeight = minWeight + 1000;
        }

        // When the ideal curve is on, the top is raised so that the curve's value at the window
        // start fits.
        if (settings.shouldShowIdealCurve()) {
            TimedValue firstWeight = dataStore.getFirstWeight();

            if (firstWeight != null && 0 < firstWeight.timestamp) {
                float msecDiff = 0.0f;

                if (firstWeight.timestamp < startTime) {
                    msecDiff = (startTime - firstWeight.timestamp) / 2.592E9f; // approx per month
                }

                // ideal curve drops 2% per 30 days from the first recorded weight
                float idealWeight = (float) (firstWeight.value * Math.pow(0.98f, msecDiff));

                if (maxWeight < idealWeight) {
                    maxWeight = Math.round(idealWeight);
                }
            }
        }

        // The step is chosen in display units so that grid lines fall on round numbers in the
        // user's unit.
        float minWeightF = settings.fromStoredWeight(minWeight);
        float maxWeightF = settings.fromStoredWeight(maxWeight);
        gridStep = calcGridStep(minWeightF, maxWeightF);
        // Adds one step of headroom on each side after snapping to the grid. For example, a range
        // of 70.3 to 74.1 with step 0.5 gives a maximum of (149 + 1) × 0.5 = 75 and a minimum of
        // (140 − 1) × 0.5 = 69.5.
        traits.maxWeight = settings.toStoredWeight(gridStep * ((float) Math.ceil(maxWeightF / gridStep) + 1));
        traits.minWeight = settings.toStoredWeight(gridStep * ((float) Math.floor(minWeightF / gridStep) - 1));
    }

    /**
     * Returns the graph to its data-present state and hides both popups. It also empties both
     * label columns, because drawLabels refills them afterwards.
     */
    private void resetViews() {
        emptyImage.setVisibility(GONE);
        dataLayer.setVisibility(VISIBLE);
        backgroundLayer.setVisibility(VISIBLE);
        noteLayer.setVisibility(VISIBLE);
        hidePopup(infoPopup);
        hidePopup(editPopup);
        leftLabels.removeAllViews();
        rightLabels.removeAllViews();
        leftLabels.setVisibility(GONE);
        rightLabels.setVisibility(GONE);
    }

    /**
     * Scans DayRanges.DAY_SPANS in order and returns the first entry larger than the argument, or
     * 0 if none is larger. Any argument of 1095 or more returns 1095 unchanged.
     */
    private int nextAverageRange(int minRangeShown) {
        int result = 1095;

        if (1095 > minRangeShown) {
            result = 0;

            for (int range : DayRanges.DAY_SPANS) {
                if (minRangeShown < range) {
                    result = range;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The reverse scan: it walks DAY_SPANS from the end and returns the first entry smaller than
     * the argument, or 0 if none is smaller. Arguments of 1 or less return 1.
     */
    private int prevAverageRange(int minRangeShown) {
        int result = 1;

        if (1 < minRangeShown) {
            result = 0;

            for (int i = DayRanges.DAY_SPANS.length - 1; 0 <= i; i--) {
                if (DayRanges.DAY_SPANS[i] < minRangeShown) {
                    result = DayRanges.DAY_SPANS[i];
                    break;
                }
            }
        }

        return result;
    }

    private void updateBounds() {
        traits.minIdealWeight = settings.getMinIdealWeight();
        traits.maxIdealWeight = settings.getMaxIdealWeight();
    }

    /**
     * Fills traits.gridValues with stored-unit weights, stepping down by gridStep from one step
     * below the top. It stops once a value is no longer above the bottom. Values are compared at a
     * resolution of 0.01 so that float drift cannot add or drop a line. For example, a top of 82,
     * a bottom of 68 and a step of 2 give 80, 78, 76, 74, 72 and 70.
     */
    private void buildGridValues() {
        int moveCt = 0;
        float gridStartWeight = settings.fromStoredWeight(traits.maxWeight);
        float minWeightF = settings.fromStoredWeight(traits.minWeight);
        float nextWeight = gridStartWeight - gridStep;
        traits.gridValues = new ArrayList<>();

        while (Math.round(minWeightF * 100) < Math.round(nextWeight * 100)) {
            int storedWeight = settings.toStoredWeight(nextWeight);
            traits.gridValues.add(storedWeight);
            // The value is recomputed from the start on each pass instead of by repeated
            // subtraction, so rounding errors do not pile up.
            nextWeight = gridStartWeight - (gridStep * (++moveCt + 1));
        }
    }

    /**
     * Rebuilds one column of axis labels, one per grid value, counting down from the top. The left
     * axis uses display weight and gridStep. The right axis uses the body-fat range from
     * calcLabelRange divided by 1000.
     */
    private void drawLabels(boolean rightAxis) {
        int nTicks = traits.gridValues.size();
        float startWeight;

        if (rightAxis) {
            startWeight = traits.labelEnd / 1000.0f;
        } else {
            startWeight = settings.fromStoredWeight(traits.maxWeight);
        }

        int labelPrecision = 0;
        float labelDiff = (rightAxis ? labelStep / 1000.0f : gridStep);

        // Chooses the decimal places needed across all labels. Any value with hundredths forces 2;
        // otherwise any value with tenths gives 1. For example, steps of 0.5 from 80 give 79.5 and
        // so one decimal, while steps of 0.25 give 79.75 and so two.
        for (int i = 0; i < nTicks; i++) {
            if ((Math.round((startWeight - (labelDiff * (i + 1))) * 100)) % 10 != 0) {
                labelPrecision = 2;
                break;
            } else if ((Math.round((startWeight - (labelDiff * (i + 1))) * 100)) % 100 != 0) {
                labelPrecision = 1;
            }
        }

        if (rightAxis) {
            rightLabels.removeAllViews();
        } else {
            leftLabels.removeAllViews();
        }

        int textColorResId = rightAxis ? R.color.graph_label_right : R.color.graph_label_left;
        float textSize = labelTextSize();
        Context context = getContext();

        for (int i = 0; i < nTicks; i++) {
            TextView tv = new TextView(context);
            tv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            tv.setTextSize(textSize);
            tv.setTextColor(getResources().getColor(textColorResId));
            // Builds a format string such as "%.1f". Locale.US keeps the format specifier itself
            // plain.
            String format = String.format(Locale.US, "%%.%df", labelPrecision);
            tv.setText(String.format(format, startWeight - (labelDiff * (i + 1))));
            // Zero height with weight 1 shares the column's height equally among the labels and
            // the spacer below them.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
            lp.weight = 1.0f;
            lp.gravity = rightAxis ? Gravity.RIGHT : Gravity.LEFT;
            lp.leftMargin = UiUtils.dpToPx(2, context);
            lp.rightMargin = UiUtils.dpToPx(2, context);
            tv.setLayoutParams(lp);
            // Bottom gravity puts each label's text at the lower edge of its slot.
            tv.setGravity(Gravity.BOTTOM);

            if (rightAxis) {
                rightLabels.addView(tv);
            } else {
                leftLabels.addView(tv);
            }
        }

        // The trailing spacer takes one more equal share plus the bottom padding. This lines the n
        // labels up with the grid lines drawn above the padding.
        Space spacer = new Space(context);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        spacerParams.weight = 1.0f;
        spacerParams.bottomMargin = UiUtils.dpToPx(traits.bottomPadding(), context);
        spacer.setLayoutParams(spacerParams);

        if (rightAxis) {
            rightLabels.addView(spacer);
            rightLabels.setVisibility(VISIBLE);
        } else {
            leftLabels.addView(spacer);
            leftLabels.setVisibility(VISIBLE);
        }
    }

    /**
     * Slides the edge arrow in as the user drags past an edge that has more data, and rotates it
     * once the drag nears the threshold. overEdgeVal is the drag distance as a fraction of
     * overScrollThreshold.
     */
    private void handleOverScroll(boolean leftEdge, int scrollRange, boolean isFling) {
        float overEdgeVal = (float) Math.abs(scrollRange) / overScrollThreshold;

        if (leftEdge) {
            if (hasLeftOverflow) {
                // A left margin of 0 means the arrow was last anchored on the right, so it is
                // moved to the left and parked just off screen by its own width.
                if (((RelativeLayout.LayoutParams) arrowImage.getLayoutParams()).leftMargin == 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.leftMargin = -arrowImage.getWidth();
                    params.rightMargin = 0;
                    params.bottomMargin = UiUtils.dpToPx(traits.bottomPadding(), getContext());
                    arrowImage.setLayoutParams(params);
                }

                // The arrow follows the finger only until the threshold, then stays put.
                if (overEdgeVal < 1) {
                    arrowImage.setTranslationX(scrollRange);
                }

                // Past 98% of the threshold the arrow turns to show that releasing will load more
                // data. The flag latches only for touch scrolls, not flings, so onScrollReleased acts
                // on it.
                if (0.98 < overEdgeVal) {
                    if (!arrowFlipped) {
                        arrowImage.animate().rotation(0);
                        if (!isFling) {
                            arrowFlipped = true;
                        }
                    }
                } else if (arrowFlipped) {
                    // Dropping back under the threshold turns the arrow back and releases the
                    // latch, so letting go there loads nothing.
                    arrowImage.animate().rotation(-180);
                    arrowFlipped = false;
                } else {
                    arrowImage.setRotation(-180);
                }
            }
        } else if (hasRightOverflow) {
            // The mirror case: a right margin of 0 means the arrow is anchored on the left and
            // must move to the right.
            if (((RelativeLayout.LayoutParams) arrowImage.getLayoutParams()).rightMargin == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.leftMargin = 0;
                params.rightMargin = -arrowImage.getWidth();
                params.bottomMargin = UiUtils.dpToPx(traits.bottomPadding(), getContext());
                arrowImage.setLayoutParams(params);
            }

            if (overEdgeVal < 1) {
                arrowImage.setTranslationX(scrollRange);
            }

            if (0.98 < overEdgeVal) {
                if (!arrowFlipped) {
                    arrowImage.animate().rotation(-180);
                    if (!isFling) {
                        arrowFlipped = true;
                    }
                }
            } else if (arrowFlipped) {
                arrowImage.animate().rotation(0);
                arrowFlipped = false;
            } else {
                arrowImage.setRotation(0);
            }
        }
    }

    /**
     * Picks the axis label size from the view's width: 12 above 400 dp, 11 above 370 dp, and 10
     * otherwise.
     */
    private float labelTextSize() {
        float minFontSizeDp = 10.0f;
        float maxFontSizeDp = 12.0f;
        float availableSpaceDp = 370.0f;
        float optimalSpaceDp = 400.0f;
        Context context = getContext();

        if (UiUtils.dpToPx(optimalSpaceDp, context) < getWidth()) {
            return maxFontSizeDp;
        }

        if (UiUtils.dpToPx(availableSpaceDp, context) < getWidth()) {
            return minFontSizeDp + (maxFontSizeDp - minFontSizeDp) / 2;
        }

        return minFontSizeDp;
    }

    private void hidePopup(NoteSummaryView popup) {
        hidePopupAnimated(popup, false);
    }

    /**
     * Hides a popup at once. If the edit popup was visible, the delegate hears whether the hide
     * came from a delete. The selection is dropped once both popups have zero alpha.
     */
    private void hidePopupAnimated(NoteSummaryView popup, boolean deleting) {
        if (popup == editPopup && 0.0f < popup.getAlpha() && delegate != null) {
            delegate.onEditHidden(deleting);
        }

        popup.setAlpha(0);
        popup.setVisibility(GONE);

        if (infoPopup.getAlpha() == 0 && editPopup.getAlpha() == 0) {
            selectedPlot = null;
        }
    }

    /**
     * Slides the arrow back to its resting offset over 200 ms.
     */
    private void resetArrow() {
        arrowImage.animate().setDuration(200L).translationX(0);
    }

    /**
     * Inflates the child layout and gets the shared store and settings instances. It starts in
     * fit-to-window month view with raw points (averageRange 0). The views themselves are looked
     * up later, in onFinishInflate.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.graph_container, this);
        numDays = 0;
        screenFactor = 3;
        settings = AppSettings.getInstance(context);
        dataStore = MeasurementStore.getInstance(context);
        noteStore = NoteStore.getInstance(context);
        traits = new GraphTraits();
        traits.monthView = true;
        traits.fitToWindow = true;
        averageRange = 0;
        gestureDetector = new GestureDetector(getContext(), this);
        scaleDetector = new ScaleGestureDetector(getContext(), this);
    }

    /**
     * End of the window that scrollBack loads: numDays × 259200 s, which is three screens of days,
     * past its start, capped at maxTimeLimit.
     */
    private long scrollBackEnd() {
        long candidate = scrollBackStart() + numDays * 259200 * 1000L;
        return (maxTimeLimit < candidate ? maxTimeLimit : candidate);
    }

    private long scrollForwardEnd() {
        return (startTime + DAY_IN_MILLIS);
    }

    /**
     * Start of the window that scrollBack loads, one day before the current end so the two windows
     * overlap. If maxTimeLimit leaves less than a full screen after that, the start moves back so
     * a screen of numDays still fits.
     */
    private long scrollBackStart() {
        long defaultEnd = endTime - DAY_IN_MILLIS;
        long rangeEnd = (maxTimeLimit < 259200 * numDays * 1000L + defaultEnd ? maxTimeLimit : 259200 * numDays * 1000L + defaultEnd);

        if (rangeEnd - defaultEnd < numDays * 86400 * 1000L) {
            return rangeEnd - numDays * 86400 * 1000L;
        }

        return defaultEnd;
    }

    /**
     * Start of the window that scrollForward loads. It ends one day after the current start. If
     * the first record lies before a full screenFactor window, the full window is used; if it lies
     * inside one screen, the start moves to minTimeLimit. Otherwise only one screen is loaded.
     */
    private long scrollForwardStart() {
        long start;
        long end = scrollForwardEnd();
        long firstRecordTime = dataStore.firstWeightTime();
        start = end + 1 - numDays * 86400 * 1000L;
        long tentativeStart = end + 1 - numDays * 86400 * 1000L * screenFactor;

        if (firstRecordTime < tentativeStart) {
            start = tentativeStart;
        } else if (firstRecordTime <= start) {
            start = minTimeLimit;
        }
        return start;
    }

    /**
     * Loads the window after the current one, if the current end is short of maxTimeLimit, and
     * scrolls to its left edge, where the old end now sits.
     */
    private void scrollBack() {
        resetFlags();

        if (endTime < maxTimeLimit) {
            scrollPending = false;
            setWindow(scrollBackEnd(), scrollBackStart(), numDays);
            updateLayout();
            scrollView.setScrollX(0);
        }
    }

    /**
     * Loads the window ending just after the current start, if any weight exists before it, and
     * scrolls to its right edge so the old start stays in view.
     */
    private void scrollForward() {
        resetFlags();
        TimedValue plot = dataStore.getWeightBefore(startTime);

        if (plot != null && 0 < plot.timestamp) {
            scrollPending = false;
            setWindow(scrollForwardEnd(), scrollForwardStart(), numDays);
            updateLayout();
            scrollView.setScrollX(dataLayer.getWidth());
        }
    }

    /**
     * Turns a touch point in data-layer pixels into a time and stored weight using the traits'
     * bounds. It asks the store for the nearest weight given the pixel scales on both axes, then
     * rejects the match if its drawn point is more than tapSlop away. When averaging is on, the
     * store is told to consider averages.
     */
    private TimedValue findPlotAt(float x, float y) {
        TimedValue plot = null;
        long hitPointTime = (long) (traits.startTime + (traits.endTime - traits.startTime) * x / dataLayer.getWidth());
        float dataHeight = dataLayer.getHeight();
        int hitPointWeight = (int) (traits.minWeight + (dataHeight - y) * (traits.maxWeight - traits.minWeight) / dataHeight);
        TimedValue touchPoint = new TimedValue(hitPointTime, hitPointWeight);
        float xScale = dataLayer.getWidth() / (float) (traits.endTime - traits.startTime);
        int bottomPadding = UiUtils.dpToPx(traits.bottomPadding(), getContext());
        float yRange = dataLayer.getHeight() - bottomPadding;
        float yScale = yRange / (traits.maxWeight - traits.minWeight);
        boolean haveAverages = 1 < averageRange;
        plot = dataStore.nearestWeight(touchPoint, xScale, yScale, haveAverages);
        if (plot != null && 0 < plot.timestamp) {
            PointF plotPt = new PointF(timeToX(plot.timestamp), weightToY(plot.value));
            PointF touchPt = new PointF(x, y);
            float distance = distance(touchPt, plotPt);

            if (tapSlop < distance) {
                plot = null;
            }
        }
        return plot;
    }

    private void invalidateLayers() {
        backgroundLayer.invalidate();
        dataLayer.invalidate();
        noteLayer.invalidate();
    }

    /**
     * Lazily caches the latest time the window may reach. For averaged views this is the end of
     * the current week, month or quarter, with other spans using the week. For raw points it is
     * the end of today plus 10800000 ms, which is three hours.
     */
    private long getMaxTimeLimit() {
        if (maxTimeLimit == 0) {
            if (7 <= averageRange) {
                switch (averageRange) {
                    case 7:
                        maxTimeLimit = DateUtils.endOfWeek(new Date()).getTime();
                        break;
                    case 31:
                        maxTimeLimit = DateUtils.endOfMonth(new Date()).getTime();
                        break;
                    case 90:
                        maxTimeLimit = DateUtils.endOfQuarter(new Date()).getTime();
                        break;
                    default:
                        maxTimeLimit = DateUtils.endOfWeek(new Date()).getTime();
                        break;
                }
            } else {
                maxTimeLimit = DateUtils.endOfDay(new Date()).getTime() + 10800000L;
            }
        }

        return maxTimeLimit;
    }

    /**
     * Lazily caches the earliest time the window may reach, snapped back to the start of the
     * period containing the first recorded weight.
     */
    private long getMinTimeLimit() {
        if (minTimeLimit == 0) {
            long minRecordTime = dataStore.firstWeightTime();

            if (7 <= averageRange) {
                switch (averageRange) {
                    case 7:
                        minTimeLimit = DateUtils.startOfWeek(new Date(minRecordTime)).getTime();
                        break;
                    case 31:
                        minTimeLimit = DateUtils.startOfMonth(new Date(minRecordTime)).getTime();
                        break;
                    case 90:
                        minTimeLimit = DateUtils.startOfQuarter(new Date(minRecordTime)).getTime();
                        break;
                    default:
                        minTimeLimit = DateUtils.startOfDay(new Date(minRecordTime)).getTime();
                }
            } else {
                minTimeLimit = DateUtils.startOfDay(new Date(minRecordTime)).getTime();
            }
        }

        return minTimeLimit;
    }

    /**
     * Clears the overscroll state before a new window is loaded. setWindow then recomputes the
     * overflow flags through updateFlags.
     */
    private void resetFlags() {
        arrowFlipped = false;
        hasRightOverflow = false;
        hasLeftOverflow = false;
    }

    /**
     * Puts a popup beside a point in scroll-view coordinates, clear of the plot's circle. When
     * there is no room above, the popup goes below with a top marker. Near the left or right edge
     * it aligns to that side; otherwise it is centred on the point.
     */
    private void placePopup(NoteSummaryView popupToPlace, Point anchorPt) {
        int popupWidth = popupToPlace.getWidth();
        int popupHeight = popupToPlace.getHeight();
        float circleRadius = dataLayer.computeRadius(dataLayer.getWidth());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupToPlace.getLayoutParams();

        if (anchorPt.y < popupHeight + circleRadius + 2) {
            if (anchorPt.x < popupWidth / 2.0f + 2) {
                popupToPlace.setImage(NoteSummaryView.MarkerPosition.TopLeft);
                params.leftMargin = anchorPt.x;
                params.topMargin = Math.round(anchorPt.y + circleRadius);
            } else if (scrollView.getWidth() - anchorPt.x < popupWidth / 2 + 2) {
                popupToPlace.setImage(NoteSummaryView.MarkerPosition.TopRight);
                params.leftMargin = anchorPt.x - popupWidth;
                params.topMargin = Math.round(anchorPt.y + circleRadius);
            } else {
                popupToPlace.setImage(NoteSummaryView.MarkerPosition.TopCenter);
                params.leftMargin = Math.round(anchorPt.x - popupWidth / 2.0f);
                params.topMargin = Math.round(anchorPt.y + circleRadius);
            }
        } else {
            if (anchorPt.x < popupWidth / 2.0f + 2) {
                popupToPlace.setImage(NoteSummaryView.MarkerPosition.BottomLeft);
                params.leftMargin = anchorPt.x;
                params.topMargin = Math.round(anchorPt.y - popupHeight - circleRadius);
            } else if (scrollView.getWidth() - anchorPt.x < popupWidth / 2 + 2) {
                popupToPlace.setImage(NoteSummaryView.MarkerPosition.BottomRight);
                params.leftMargin = anchorPt.x - popupWidth;
                params.topMargin = Math.round(anchorPt.y - popupHeight - circleRadius);
            } else {
                popupToPlace.setImage(NoteSummaryView.MarkerPosition.BottomCenter);
                params.leftMargin = Math.round(anchorPt.x - popupWidth / 2.0f);
                params.topMargin = Math.round(anchorPt.y - popupHeight - circleRadius);
            }
        }
        popupToPlace.setLayoutParams(params);
    }

    /**
     * The window runs from start to end. Both are mirrored into traits, which the layers draw from.
     */
    private void setWindow(long end, long start, int numDays) {
        this.numDays = numDays;
        this.endTime = end;
        this.startTime = start;
        traits.endTime = this.endTime;
        traits.startTime = this.startTime;
        traits.monthView = (numDays <= 31);
        if (settings.isSaveLastGraphRangeOn()) {
            settings.setLastNumDaysPerScreen(numDays);
        }
        if (delegate != null) delegate.onDaysChanged(this.numDays);
        updateFlags();
    }

    /**
     * Stores a new averaging span and invalidates both cached limits before pushing it to traits.
     */
    private void setAverageRange(int averageRange) {
        this.averageRange = averageRange;
        // The time limits end on period bounds, so they are worked out again for the new span.
        maxTimeLimit = 0;
        minTimeLimit = 0;
        onRangeChanged();
    }

    /**
     * Left overflow means a weight exists before the window; right overflow means the window ends
     * before maxTimeLimit. These flags decide whether the edge arrow appears.
     */
    private void updateFlags() {
        TimedValue prevPlot = dataStore.getWeightBefore(startTime);
        hasLeftOverflow = prevPlot != null && 0 < prevPlot.timestamp;
        hasRightOverflow = endTime < getMaxTimeLimit();
    }

    /**
     * Shows the target weight, plus how far the latest weight is above it, as a label placed at
     * the target line's height. It is hidden when fit-to-window is off or when the label would not
     * fit on the graph.
     */
    private void updateSummary() {
        if (!traits.fitToWindow) {
            summaryText.setVisibility(View.GONE);
            return;
        }

        int userTargetWeight = settings.getUserTargetWeight();
        TimedValue latestWeight = dataStore.getLatest();
        float userTargetWeightF = userTargetWeight / 1000.0f;
        // Stored weights are divided by 1000 to get kilograms, and then by 0.45359236, the
        // kilograms in a pound, when pounds are selected.
        float latestDiff = (latestWeight.value - userTargetWeight) / 1000.0f;

        if (settings.isWeightUnitPounds()) {
            userTargetWeightF /= 0.45359236f;
            latestDiff /= 0.45359236f;
        }

        String userTargetWeightStr = settings.formatDecimal(userTargetWeightF) + settings.getWeightUnit();

        // The gap text appears only when the latest weight is above the target.
        if (0.0001 < latestDiff) {
            String latestDiffStr = settings.formatDecimal(latestDiff) + settings.getWeightUnit();
            String formatStr = getResources().getString(R.string.target_summary) + " " + getResources().getString(R.string.recently_summary);
            summaryText.setText(String.format(formatStr, userTargetWeightStr, latestDiffStr));
        } else {
            summaryText.setText(String.format("%s", userTargetWeightStr));
        }

        int targetWeightY = weightToY(userTargetWeight);
        // Measuring with UNSPECIFIED gives the label's natural height before it is laid out, which
        // the placement below needs.
        summaryText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        popupContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int summaryHeight = summaryText.getMeasuredHeight();

        // When there is room, the label sits just above the target line instead of below it.
        if (summaryHeight < targetWeightY) {
            targetWeightY -= summaryHeight;
        }

        float bottomPadding = UiUtils.dpToPx(traits.bottomPadding(), getContext());

        if (0 < targetWeightY && !(getHeight() - bottomPadding <= summaryHeight + targetWeightY)) {
            summaryText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) summaryText.getLayoutParams();
            params.topMargin = targetWeightY;
            summaryText.setLayoutParams(params);
        } else {
            summaryText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the edit popup on a plot and fades it in over 200 ms. The delegate's onEditFinished
     * fires when that fade ends.
     */
    private void showEditPopup(TimedValue selectedPlot) {
        this.selectedPlot = selectedPlot;
        Point refPt = new Point(timeToX(selectedPlot.timestamp) - scrollView.getScrollX(), weightToY(selectedPlot.value));
        placePopup(editPopup, refPt);
        editPopup.setVisibility(VISIBLE);
        editPopup.animate().alpha(1.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                if (delegate != null) {
                    delegate.onEditFinished();
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * When zooming in to fewer days per screen while averaging (span 7 or more), steps the
     * averaging span down until the new day count reaches the next span above it. A span under 7
     * falls back to raw points. It returns true when the span changed, and pushes the change to
     * traits in that case.
     */
    public boolean adjustAverage(int numDaysPerScreen) {
        boolean shouldReload = false;

        if (numDaysPerScreen < numDays) {
            if (7 <= averageRange) {
                int barrier = nextAverageRange(averageRange);
                int nextAvgDays = averageRange;

                while (numDaysPerScreen < barrier) {
                    shouldReload = true;
                    nextAvgDays = prevAverageRange(nextAvgDays);

                    if (nextAvgDays < 7) {
                        nextAvgDays = 0;
                        break;
                    }
                    barrier = nextAverageRange(nextAvgDays);
                }

                if (shouldReload) {
                    averageRange = nextAvgDays;
                    onRangeChanged();
                }
            }
        }

        return shouldReload;
    }

    /**
     * Maps a layer x back to a time. The span is divided by the width in whole milliseconds before
     * multiplying.
     */
    private long xToTime(int rawX) {
        return traits.startTime + ((traits.endTime - traits.startTime) / dataLayer.getWidth()) * rawX;
    }

    /**
     * Fills the info popup for a plot: the change since the previous weight, the difference from
     * the latest weight, BMI and, when enabled, body fat at exactly the same time.
     * Integer.MAX_VALUE is passed when there is no earlier weight, when fewer than two weights
     * exist, or when the plot has the latest weight's timestamp.
     */
    private void setupPopupView(TimedValue plot) {
        infoPopup.setDate(plot.timestamp);
        infoPopup.setWeight(plot.value);

        TimedValue priorWeight = dataStore.getWeightBefore(plot.timestamp);

        if (priorWeight != null && 0 < priorWeight.timestamp) {
            infoPopup.setPrevDiff(plot.value - priorWeight.value);
        } else {
            infoPopup.setPrevDiff(Integer.MAX_VALUE);
        }

        if (1 < dataStore.weightCount()) {
            TimedValue refWeight = dataStore.getLatest();

            if (0 < Math.abs(refWeight.timestamp - plot.timestamp)) {
                infoPopup.setRefDiff(plot.value - refWeight.value);
            } else {
                infoPopup.setRefDiff(Integer.MAX_VALUE);
            }
        } else {
            infoPopup.setRefDiff(Integer.MAX_VALUE);
        }

        float bmi = settings.calculateBmi(plot.value);
        infoPopup.setBmi(bmi);

        if (settings.isBodyFatOn()) {
            TimedValue fatSample = dataStore.findBodyFatExact(plot.timestamp);

            if (fatSample != null && 0 < fatSample.timestamp) {
                infoPopup.setBodyFat(fatSample.value);
            } else {
                infoPopup.setBodyFat(0);
            }
        }
    }

    /**
     * The layers read the averaging span from traits: 0 draws raw points, 7, 31 and 90 draw weekly,
     * monthly and quarterly averages.
     */
    private void onRangeChanged() {
        traits.averageRange = averageRange;
    }

    /**
     * Layer x for a time, scaling the window's span onto the data layer's width.
     */
    private int timeToX(long timestamp) {
        return Math.round((timestamp - startTime) * (dataLayer.getWidth() / (float) (endTime - startTime)));
    }

    /**
     * Screen y for a stored weight, with the bottom padding below the minimum. For example, a
     * height of 1000, padding of 100 and bounds of 60000 to 80000 put 70000 at 1000 − (100 + 450)
     * = 450.
     */
    private int weightToY(int weight) {
        int bottomPadding = UiUtils.dpToPx(traits.bottomPadding(), getContext());
        int dataHeight = getHeight();
        int maxWeight = traits.maxWeight;
        int minWeight = traits.minWeight;

        return dataHeight - Math.round(bottomPadding + (weight - minWeight) * ((float) (dataHeight - bottomPadding) / (maxWeight - minWeight)));
    }

    /**
     * Returning true claims the gesture so the detector keeps reporting taps and presses.
     */
    @Override public boolean onDown(MotionEvent e) {
        touchDown = true;
        return true;
    }

    /**
     * Looks up the inflated children, adds both popups in code and gives the layers the shared
     * traits. The edit popup is built with this view as its listener, so its edit and delete
     * buttons call back here.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        dataLayer = findViewById(R.id.graph_line);
        backgroundLayer = findViewById(R.id.graph_background);
        noteLayer = findViewById(R.id.graph_note);
        popupContainer = findViewById(R.id.popup_container);
        scrollView = findViewById(R.id.graph_scroll);
        summaryText = findViewById(R.id.target_text);
        leftLabels = findViewById(R.id.left_numbers);
        rightLabels = findViewById(R.id.right_numbers);
        emptyImage = findViewById(R.id.placeholder_image);
        placeholderText = findViewById(R.id.placeholder_text);
        arrowImage = findViewById(R.id.scroll_arrow);
        infoPopup = new NoteSummaryView(getContext());
        editPopup = new NoteSummaryView(getContext(), NoteSummaryView.ViewMode.Edit, this);
        infoPopup.setVisibility(INVISIBLE);
        editPopup.setVisibility(INVISIBLE);
        editPopup.setAlpha(0);
        popupContainer.addView(infoPopup);
        popupContainer.addView(editPopup);
        summaryText.setText(null);
        summaryText.setVisibility(View.GONE);
        dataLayer.setTraits(traits);
        backgroundLayer.setTraits(traits);
        noteLayer.setTraits(traits);
        dataLayer.setOnTouchListener(this);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                // A plot selected with scrolling gets its popup once the scroll lands, with a
                // fade. Other scrolls hide popups that are fully shown.
                if (null != pendingPlot) {
                    showPopupAt(pendingPlot, true);
                    pendingPlot = null;
                } else {
                    if (touchDown && infoPopup.getAlpha() == 1.0f) {
                        hidePopup(infoPopup);
                    }

                    if (editPopup.getAlpha() == 1.0f) {
                        hidePopup(editPopup);
                    }
                }
            }
        });
        scrollView.setOnOverScrolledListener(new GraphScrollView.OverScrollListener() {
            @Override public void onDragged(boolean leftEdge, int scrollRange, boolean isFling) {
                if (!ignoreOverScroll) handleOverScroll(leftEdge, scrollRange, isFling);
            }

            @Override public void onScrollReleased(int scrollX) {
                ignoreOverScroll = false;

                // A latched arrow loads the side that has more data. If both sides do, a release
                // at scroll x 0 goes forward.
                if (arrowFlipped) {
                    if (hasLeftOverflow && !hasRightOverflow) {
                        scrollForward();
                    } else if (!hasLeftOverflow && hasRightOverflow) {
                        scrollBack();
                    } else {
                        if (scrollX == 0) {
                            scrollForward();
                        } else {
                            scrollBack();
                        }
                    }
                }
                resetArrow();
            }
        });
    }

    /**
     * Layer widths and label sizes depend on this view's width, so a size change parks the arrow
     * off the left edge and rebuilds the layout.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();
            params.leftMargin = -arrowImage.getWidth();
            params.bottomMargin = UiUtils.dpToPx(traits.bottomPadding(), getContext());
            arrowImage.setLayoutParams(params);
            updateLayout();
        }
    }

    /**
     * Long press opens the edit popup on the nearest plot. It only works on raw points, because
     * averaged values have no single record to edit.
     */
    @Override public void onLongPress(MotionEvent e) {
        if (0 < averageRange) {
            return;
        }

        TimedValue plot = findPlotAt(e.getX(), e.getY());

        if (plot != null) {
            selectedPlot = plot;

            if (0.0f < infoPopup.getAlpha()) {
                hidePopup(infoPopup);
            }

            showEditPopup(plot);
        }
    }

    @Override public void onShowPress(MotionEvent e) {
    }

    /**
     * Selects the nearest plot and shows its info popup, or hides that popup and tells the
     * delegate nothing was hit. In both cases a fully shown edit popup is closed.
     */
    @Override public boolean onSingleTapUp(MotionEvent e) {
        if (dataStore.weightCount() == 0) {
            return true;
        }

        lastTapPoint = new Point((int) e.getX(), (int) e.getY());
        TimedValue plot = findPlotAt(e.getX(), e.getY());

        if (plot != null) {
            selectPlot(plot, false, true);

            if (delegate != null) {
                delegate.onPlotTapped();
            }
        } else {
            hidePopup(infoPopup);

            if (delegate != null) {
                delegate.onNoPlotTapped();
            }
        }

        if (editPopup.getAlpha() == 1.0f) {
            hidePopup(editPopup);
        }

        return true;
    }

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /**
     * The first double tap turns off fit-to-window. Later ones zoom in to the next smaller span in
     * DayRanges.DAY_SPANS, centred on the tapped time.
     */
    @Override public boolean onDoubleTap(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        lastTapPoint = new Point((int) x, (int) y);
        scrollPending = false;

        if (traits.fitToWindow) {
            traits.fitToWindow = false;
            updateLayout();
        } else {
            applyDays(prevAverageRange(numDays), xToTime(lastTapPoint.x), true);
        }

        return false;
    }

    @Override public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    @Override public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Changes the day count, reduces averaging if needed, and re-centres the window on zoomCenter.
     * With scrollTo it also rebuilds the layout and scrolls there; otherwise it only redraws the
     * layers.
     */
    private void applyDays(int numDays, long zoomCenter, boolean scrollTo) {
        traits.monthView = (numDays <= 31);
        adjustAverage(numDays);
        setWindowAround(zoomCenter, numDays);
        if (scrollTo) {
            updateLayout();
            scrollToTime(zoomCenter);
        } else {
            invalidateLayers();
        }
    }

    /**
     * Both detectors get every event, and the touch counts as handled if either consumes it.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        boolean scaleResult = scaleDetector.onTouchEvent(event);
        boolean gestureResult = gestureDetector.onTouchEvent(event);
        return scaleResult | gestureResult;
    }

    /**
     * Rebuilds everything derived from the window and data, and the steps depend on each other in
     * order. Notes must load before the note margin is set. calcYRange sets the bounds and
     * gridStep that buildGridValues, drawLabels and weightToY read, and calcLabelRange needs the
     * grid count. With no weights it shows the empty image instead.
     */
    public void updateLayout() {
        if (dataStore == null || !dataStore.hasWeights()) {
            summaryText.setVisibility(View.GONE);
            leftLabels.setVisibility(View.GONE);
            rightLabels.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            dataLayer.setVisibility(View.GONE);
            noteLayer.setVisibility(View.GONE);
            return;
        }

        resetViews();
        onRangeChanged();

        // Notes are shown only with raw points; averaged views clear them from traits.
        if (0 == averageRange) {
            loadNotes();
        } else {
            traits.notes = null;
        }

        if (hasNotes && traits.monthView) {
            if (7 < numDays) {
                traits.noteMargin = 30;
            } else {
                traits.noteMargin = 20;
            }
        } else {
            traits.noteMargin = 0;
        }

        calcYRange();

        resizeLayers();

        buildGridValues();

        updateBounds();

        drawLabels(false);

        if (settings.isBodyFatOn() && dataStore.hasBodyFat()) {
            calcLabelRange();

            // The right axis is drawn only when the body-fat label range falls inside these
            // limits.
            if (traits.labelStart < 89000 && 1000 < traits.labelEnd) {
                drawLabels(true);
            }
        }

        updateSummary();
        invalidateLayers();
    }

    /**
     * Recomputes bounds, grid, labels and layer sizes for the current window and data, then
     * redraws the layers.
     */
    public void refreshLayers() {
        updateLayout();
    }

    /**
     * Called after the data changes. It closes the edit popup as a deletion, switches between the
     * empty image and the layers, reloads notes and redraws. It does not recompute bounds;
     * updateLayout does that.
     */
    public void reloadData() {
        hidePopupAnimated(editPopup, true);

        if (!dataStore.hasWeights()) {
            summaryText.setVisibility(View.GONE);
            leftLabels.setVisibility(View.GONE);
            rightLabels.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            backgroundLayer.setVisibility(View.GONE);
            dataLayer.setVisibility(View.GONE);
            noteLayer.setVisibility(View.GONE);
        } else {
            emptyImage.setVisibility(View.GONE);
            backgroundLayer.setVisibility(View.VISIBLE);
            dataLayer.setVisibility(View.VISIBLE);
            noteLayer.setVisibility(View.VISIBLE);
        }

        loadNotes();
        invalidateLayers();
    }

    /**
     * Copies the notes from startTime to endTime into traits, along with period ranges for the
     * same window. The scan stops at the first note later than endTime, so any notes after it in
     * the list are not examined. hasNotes is true only if a note in the window has an event.
     */
    public void loadNotes() {
        ArrayList<Note> notes = new ArrayList<>();
        ArrayList<Note> allNotes = noteStore.getNotes();
        boolean foundEvent = false;

        if (allNotes != null) {
            Note note;
            for (int i = 0; i < allNotes.size(); i++) {
                note = allNotes.get(i);

                if (startTime <= note.time) {
                    if (endTime < note.time) {
                        break;
                    } else {
                        if (!foundEvent && note.hasEvent()) {
                            foundEvent = true;
                        }

                        notes.add(note);
                    }
                }
            }
        }

        hasNotes = foundEvent;
        traits.notes = notes;
        traits.periodRanges = noteStore.computePeriodRanges(startTime, endTime);
    }

    /**
     * Forwards the edit popup's edit button to the delegate with the selected plot's time.
     */
    @Override public void onEditRequested() {
        if (delegate != null && selectedPlot != null) {
            delegate.onPlotEdit(selectedPlot.timestamp);
        }
    }

    @Override public void onDeleteRequested() {
        if (delegate != null && selectedPlot != null) {
            delegate.onPlotDelete(selectedPlot.timestamp);
        }
    }

    public int getAverageRange() {
        return averageRange;
    }

    public TimedValue getCurrentPlot() {
        return selectedPlot;
    }

    public int getNumDaysPerScreen() {
        return numDays;
    }

    public GraphTraits getTraits() {
        return traits;
    }

    /**
     * Scrolls so the time lands half a screen from the left edge; 7 days gives 3.5.
     */
    public void scrollToTime(long timeMs) {
        scrollView.setSmoothScrollingEnabled(false);
        int xOffset = timeToX(timeMs - numDays * 86400 * 1000L / 2);
        scrollView.scrollTo(xOffset, 0);
        scrollView.setSmoothScrollingEnabled(true);
    }

    public void scrollToEnd() {
        scrollView.scrollTo(dataLayer.getWidth(), 0);
    }

    /**
     * Centres a window screenFactor screens wide on timestamp, where 0 means now, and clamps it to
     * the period limits. For example, 7 days gives a 21-day window from 10.5 days before to 10.5
     * days after. A window past maxTimeLimit is pinned there and extends back as far as
     * minTimeLimit allows. One before minTimeLimit is pinned at that start and runs forward,
     * capped at the maximum.
     */
    public void setWindowAround(long timestamp, int numDays) {
        long start, end;
        // Long spans show averages: 180 days and more per week, 365 per month, 1095 per quarter.
        setAverageRange(1095 <= numDays ? 90 : 365 <= numDays ? 31 : 180 <= numDays ? 7 : 0);
        long maxTimeLimit = getMaxTimeLimit();
        long minTimeLimit = getMinTimeLimit();

        if (timestamp == 0.0) {
            Date now = new Date();
            timestamp = now.getTime();
        }

        long windowSize = 86400 * numDays * 1000L;
        long halfWindow = (windowSize * screenFactor) / 2;
        end = timestamp + halfWindow;
        start = timestamp - halfWindow;

        if (end < maxTimeLimit) {
            if (start <= minTimeLimit) {
                start = minTimeLimit;
                end = minTimeLimit + (windowSize * screenFactor);

                if (maxTimeLimit <= end) {
                    end = maxTimeLimit;
                }
            }
        } else {
            end = maxTimeLimit;

            if (minTimeLimit < (maxTimeLimit - (windowSize * screenFactor))) {
                start = maxTimeLimit - (windowSize * screenFactor);
            } else {
                start = minTimeLimit;
            }
        }

        // Whatever the clamping did, the window stays at least one screen of days wide, even if
        // that reaches before minTimeLimit.
        if (end - start < windowSize) {
            start = end - windowSize;
        }

        setWindow(end, start, numDays);
    }

    public void setDelegate(GraphDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Makes a plot the selection and fills the info popup. With shouldScroll, the popup is
     * deferred to the scroll listener through pendingPlot, after scrolling to the plot. Otherwise
     * it shows in place. A zero timestamp or an empty store hides the info popup instead.
     */
    public void selectPlot(TimedValue plot, boolean shouldScroll, boolean shouldAnimate) {
        if (dataStore.weightCount() == 0 || plot.timestamp == 0.0) {
            hidePopup(infoPopup);
            return;
        } else if (0.0f < editPopup.getAlpha()) {
            hidePopup(editPopup);
        }

        selectedPlot = plot;
        setupPopupView(plot);

        if (shouldScroll) {
            pendingPlot = plot;
            scrollToTime(plot.timestamp);
        } else {
            showPopupAt(plot, shouldAnimate);
        }
    }

    /**
     * Lets the owner end the touch state that onDown set, so later scrolls stop hiding the info
     * popup.
     */
    public void resetTouchDown() {
        touchDown = false;
    }

    /**
     * Callbacks to the owner for taps, edits, deletes, hiding the edit popup and changes to the
     * days per screen.
     */
    public interface GraphDelegate {
        void onEditFinished();
        void onNoPlotTapped();
        void onEditHidden(boolean didDelete);
        void onPlotEdit(long timeStamp);
        void onPlotTapped();
        void onDaysChanged(int newRangeSize);
        void onPlotDelete(long timeStamp);
    }
}
