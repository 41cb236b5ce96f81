package jp.belrovan.simpleweight.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.TimedValue;
import app.measure.UiUtils;

import app.settings.AppSettings;

import java.util.Date;

import graphing.GraphTraits;

import jp.belrovan.simpleweight.R;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

/**
 * Draws the recorded values of a graph as lines and points.
 */
public class GraphLayer extends View {

    private GraphTraits traits;

    /** Measurements logic */
    private AppSettings settings;
    private MeasurementStore recordSource;

    /** Size constraints of the dots and lines in pixels. */
    private final float minSize = UiUtils.dpToPx(3, getContext());
    /**
     * These initialisers run after the View constructor has returned, so getContext() already
     * holds the context passed in.
     */
    private final float maxSize = UiUtils.dpToPx(14, getContext());
    private final float strokeMin = UiUtils.dpToPx(0.5f, getContext());
    private final float strokeMax = UiUtils.dpToPx(8, getContext());

    /**
     * Class constructor fetches a number of repositories and services for later use.
     * @param context - a context to work in
     * @param attrs - XML attributes
     */
    public GraphLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSources(context);
    }

    /**
     * Nothing is drawn without a store holding weights. Body fat goes first so the weight line is
     * painted over it, and the target line goes last.
     */
    private void drawContent(Canvas canvas) {
        if(null != recordSource && recordSource.hasWeights()) {
            if(settings.isBodyFatOn() && recordSource.hasBodyFat()) {
                drawPoints(canvas, true);
            }
            drawPoints(canvas, false);
            if(traits.fitToWindow) {
                drawTargetLine(canvas);
            }
        }
    }

    /**
     * Draws all available records on the scrollable canvas.
     *
     * @param canvas a canvas to draw in
     * @param forBodyFat - use body fat values
     */
    private void drawPoints(Canvas canvas, boolean forBodyFat) {
        Context ctx = getContext();
        final int canvasHeight = getHeight();
        final int canvasWidth = getWidth();

        //compute multipliers between physical values and view parameters
        float density = (float) (canvasWidth) / (traits.endTime - traits.startTime);
        int max = forBodyFat ? traits.labelEnd : traits.maxWeight;
        int min = forBodyFat ? traits.labelStart : traits.minWeight;
        float valueDensity = ((float) (canvasHeight) / (max - min));

        //special case for very narrow temporal windows
        boolean onePointPerScreen = traits.averageRange != 0;
        // Circles are also drawn for a single weight, or when a day is wider than 3dp. Example:
        // 1080 px over 90 days is 12 px per day.
        boolean manyPointsPerScreen = // if point per day or there is just one point in an area
                onePointPerScreen || 1 == recordSource.weightCount() ||
                        UiUtils.dpToPx(3 * 1f, ctx) < (24 * density * 60 * 60 * 1000);
        //"Women's note"
        boolean drawHighlight = !onePointPerScreen && !forBodyFat &&
                settings.isWomenNoteOn() &&
                0 < traits.periodRanges.size();

        //adjust records thickness according to number of points per screen
        float pointSize = computeRadius(canvasWidth);
        //make body values look smaller and paler from back
        float circleRadius = forBodyFat ? pointSize / 2 : pointSize;
        // The connecting line is the radius / 1.7, clamped to 0.5dp to 8dp.
        float lineWidth = circleRadius / 1.7f;
        lineWidth = lineWidth < strokeMin ? strokeMin : strokeMax < lineWidth ? strokeMax : lineWidth;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth); //thickness of the connecting lines
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        int highRangeColor = getResources().getColor(R.color.graph_line_range);

        int lineColor;
        int bodyLineColor;
        //separate the color palette for aggregated and daily averages
        if(onePointPerScreen) {
            lineColor = getResources().getColor(R.color.day_range_points_color);
            bodyLineColor = getResources().getColor(R.color.day_range_body_points_color);
        } else {
            lineColor = getResources().getColor(R.color.graph_line_color);
            bodyLineColor = getResources().getColor(R.color.body_range_color);
        }

        //extend the line to the first record after the visible period
        TimedValue nextPt = recordSource.getWeightAfter(traits.endTime);

        long afterPtTime = nextPt != null ? nextPt.timestamp : traits.endTime;
        float axisValue = forBodyFat ? traits.labelStart : traits.minWeight;
        recordSource.setRange(!forBodyFat, traits.startTime, afterPtTime,
                traits.averageRange);
        TimedValue pt = recordSource.nextEntry();

        //the following values are there to support colored highlights
        long nextSeam = 0; //a date indicating the next range
        //physical times denoting highlit areas
        long rangeBeg = 0;
        long rangeEnd = 0;
        int nextSeamIndex = 0; //index to get the next seam dates in the list of seams

        while(pt != null) {
            long ts = pt.timestamp;
            float x = (ts - traits.startTime) * density;
            float y = canvasHeight - (pt.value - axisValue) * valueDensity;
            // Seams are [begin, end] pairs. Pairs are taken until the current range no longer ends
            // before this point, and a trailing odd entry is ignored.
            while(drawHighlight && rangeEnd < ts && nextSeamIndex + 1 < traits.periodRanges.size()) {
                //assign the next range from the seam list if needed
                rangeBeg = traits.periodRanges.get(nextSeamIndex++);
                rangeEnd = traits.periodRanges.get(nextSeamIndex++);
            }
            pt = recordSource.nextEntry();
            if(pt != null) {
                if(forBodyFat) {
                    paint.setColor(bodyLineColor);
                } else if(drawHighlight) {
                    long t = pt.timestamp;
                    // A segment is highlighted only when both of its ends lie inside the same
                    // range.
                    if(rangeBeg <= t && t <= rangeEnd && rangeBeg <= ts && ts <= rangeEnd) {
                        paint.setColor(highRangeColor);
                    } else {
                        paint.setColor(lineColor);
                    }
                } else {
                    paint.setColor(lineColor);
                }
                canvas.drawLine(x, y, (pt.timestamp - traits.startTime) * density,
                        canvasHeight - (pt.value - axisValue) * valueDensity, paint);
            }
        }

        if(manyPointsPerScreen) {
            //Draw round point on each record
            if(1 < traits.periodRanges.size()) {
                rangeEnd = 0L;
                nextSeamIndex = 0;
            } else {
                nextSeam = rangeBeg;
            }
            // Unlike the line pass, circles cover only records inside the visible period.
            recordSource.setRange(!forBodyFat, traits.startTime, traits.endTime, traits.averageRange);
            pt = recordSource.nextEntry();
            int roundPtColor = onePointPerScreen ?
                    getResources().getColor(R.color.day_range_points_color) :
                    getResources().getColor(R.color.graph_point_color);
            int roundBodyPtColor = onePointPerScreen ?
                    getResources().getColor(R.color.day_range_body_points_color) :
                    getResources().getColor(R.color.graph_point_color_body);
            int bgColor = getResources().getColor(R.color.graph_point_bg);

            while(pt != null) {
                long ts = pt.timestamp;
                boolean morning = DateUtils.isMorningFrom(new Date(ts), 3);
                float x = (ts - traits.startTime) * density;
                float y = canvasHeight - (pt.value - axisValue) * valueDensity;
                while(drawHighlight && rangeEnd < ts && nextSeamIndex + 1 < traits.periodRanges.size()) {
                    //assign the next range from the seam list if needed
                    nextSeam = traits.periodRanges.get(nextSeamIndex++);
                    rangeEnd = traits.periodRanges.get(nextSeamIndex++);
                }
                // Aggregated points and non-morning records are filled. Morning records become a
                // ring on the background colour.
                if(onePointPerScreen || !morning) {
                    // The style is reset on each record because a ring leaves the paint in STROKE.
                    paint.setStyle(Paint.Style.FILL);
                    if(forBodyFat) {
                        paint.setColor(roundBodyPtColor);
                    } else if(drawHighlight) {
                        long t = pt.timestamp;
                        if(nextSeam <= t && t <= rangeEnd) {
                            paint.setColor(highRangeColor);
                        } else {
                            paint.setColor(roundPtColor);
                        }
                    } else {
                        paint.setColor(roundPtColor);
                    }
                    canvas.drawCircle(x, y, circleRadius, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(bgColor);
                    canvas.drawCircle(x, y, circleRadius,
                            paint);
                    paint.setStrokeWidth(circleRadius / 5f);
                    if(forBodyFat) {
                        paint.setColor(roundBodyPtColor);
                    } else if(drawHighlight) {
                        long t = pt.timestamp;
                        if(nextSeam <= t && t <= rangeEnd) {
                            paint.setColor(highRangeColor);
                        } else {
                            paint.setColor(roundPtColor);
                        }
                    } else {
                        paint.setColor(roundPtColor);
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    //small points plus circle around
                    canvas.drawCircle(x, y, circleRadius,
                            paint);
                }
                pt = recordSource.nextEntry();
            }
        }
    }

    /**
     * Draws a horizontal target dashed line across the screen.
     * @param canvas a canvas to draw
     */
    private void drawTargetLine(Canvas canvas) {
        Context ctx = getContext();
        float canvasHeight = getHeight();
        // Pixels per value unit. Example: min 50, max 100, 500 px puts a target of 60 at y = 400.
        float density = (canvasHeight / (traits.maxWeight - traits.minWeight));
        int targetWeight = settings.getUserTargetWeight();
        float targetHeight = canvasHeight - density *
                (targetWeight - traits.minWeight);
        // The target line is drawn only when it falls strictly inside the canvas.
        if(traits.fitToWindow && 0 < targetHeight && targetHeight < canvasHeight) {
            //build a dashing pattern for the lines
            float[] dash = new float[2];
            dash[0] = UiUtils.dpToPx(4f, ctx);
            dash[1] = UiUtils.dpToPx(4f, ctx);

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.target_line_color));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(UiUtils.dpToPx(2.5f, ctx));
            paint.setPathEffect(new DashPathEffect(dash, 0));

            Path path = new Path();
            path.moveTo(0, targetHeight);
            path.lineTo(getWidth(), targetHeight);

            canvas.drawPath(path, paint);
        }
    }

    private void initSources(Context ctx) {
        settings = AppSettings.getInstance(ctx);
        recordSource = MeasurementStore.getInstance(ctx);

    }

    /**
     * Calculates size of a point using current density (period) of the graph.
     * @param width width of the drawable area in pixels
     * @return a radius of a calculated size
     */
    public float computeRadius(int width) {
        long duration = traits.endTime - traits.startTime;
        // Whole days only. Under one day the count is 0, the size becomes infinite and is clamped
        // to maxSize.
        int countDays = (int) (duration / DAY_IN_MILLIS);
        float size = (float) width / countDays;
        // Example: 1080 px over 30 days is 36 px per day. Daily mode gives 7.2, raised to minSize;
        // with a 7-day average it gives 50.4, lowered to maxSize.
        if(1 < traits.averageRange) {
            size = size * traits.averageRange / 5f;
        } else {
            size *= 0.2f;
        }
        if(size < minSize) {
            size = minSize;
        }
        size = maxSize < size ? maxSize : size;

        return size;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay colour covers the whole view before each redraw of the content.
        canvas.drawColor(getResources().getColor(R.color.background_overlay));
        drawContent(canvas);
    }

    public void setTraits(GraphTraits traits) {
        this.traits = traits;
    }
}
