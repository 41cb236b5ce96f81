package jp.belrovan.simpleweight.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.measure.DateUtils;
import app.measure.UiUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import graphing.GraphTraits;

import jp.belrovan.simpleweight.R;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

/**
 * Background layer of the graph: fill, header band, stripes, range shading, footer, grid, frame
 * and date labels. Nothing is drawn until setTraits has supplied traits.
 */
public class GraphBGLayer extends View {

    private GraphTraits traits;

    public GraphBGLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawGraph(final Canvas canvas) {
        // Without traits even the background fill is skipped, so the view stays blank.
        if(traits == null) {
            return;
        }

        float width = getWidth();
        long duration = traits.endTime - traits.startTime;
        // Pixels per day: pixels per millisecond times 86,400,000.
        // Example: 1080 px over 30 days gives 36, so the densest branches below are taken. A zero
        // duration makes the float quotient infinite, which rounds to Integer.MAX_VALUE.
        int pixelsPerDay = (int) Math.round((width / duration) * 24 * 60 * 60 * 1000);

        // Order matters: every later step paints over the earlier ones, so the labels drawn last
        // stay on top.
        fillBackground(canvas);

        drawHeader(canvas);
        // Only 0, 7, 31 and 90 draw stripes; any other value leaves the background unstriped.
        switch(traits.averageRange) {
            case 0:
                // Thresholds are in pixels per day: above 20 use daily stripes, above 4 weekly
                // stripes, otherwise monthly stripes.
                if(20 < pixelsPerDay) {
                    drawStripes(1, canvas);
                } else if(4 < pixelsPerDay) {
                    drawStripes(7, canvas);
                } else {
                    drawStripes(31, canvas);
                }
                break;

            case 7:
                if (1 < pixelsPerDay){
                    drawStripes(7, canvas);
                } else {
                    drawStripes(31, canvas);
                }
                break;

            case 31:
                drawStripes(31, canvas);
                break;

            case 90:
                drawStripes(90, canvas);
                break;
        }

        // Range shading lies over the stripes but under the footer, grid and frame.
        drawRangeHighlight(canvas);
        drawFooter(canvas);
        drawGridLines(canvas);
        drawFrame(canvas);

        // Same thresholds as the stripe switch; other averageRange values draw no labels at all.
        switch(traits.averageRange) {
            case 0:
                if(20 < pixelsPerDay) {
                    drawMonthLabels(canvas);
                } else if(4 < pixelsPerDay) {
                    drawDayLabels(canvas, true);
                } else {
                    drawDayLabels(canvas, false);
                }
                break;

            case 7:
                if(1 < pixelsPerDay) {
                    drawDayLabels(canvas, true);
                } else {
                    drawDayLabels(canvas, false);
                }
                break;

            case 31:
            case 90:
                drawDayLabels(canvas, false);
                break;
        }
    }

    /**
     * Draws a bottom band where the date labels are shown.
     * @param canvas - a canvas to draw on
     */
    private void drawFooter(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.line));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);

        Context ctx = getContext();
        // Two 20dp rows. The outlined band is the upper row, from 40dp to 20dp above the bottom
        // edge.
        int labelHeight = UiUtils.dpToPx(20f, ctx) +
                UiUtils.dpToPx(20f, ctx);
        int dividerMargin = UiUtils.dpToPx(20f, ctx);
        RectF rect = new RectF(0.5f, getHeight() - labelHeight + 0.5f,
                getWidth() - 1f, getHeight() - dividerMargin - 1f);

        canvas.drawRect(rect, paint);

        // The legend separator is drawn only for a legendHeight above 1 dp. It sits legendHeight
        // dp above both label rows.
        if(1 < traits.noteMargin) {
            float y = getHeight() -
                    UiUtils.dpToPx(traits.noteMargin, ctx) - labelHeight;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    /**
     * Draws the day numbers along the footer and the short names of months
     * below them, separating the months by vertical lines.
     * @param canvas a canvas to draw on
     */
    private void drawMonthLabels(Canvas canvas) {
        Context ctx = getContext();
        int canvasHeight = getHeight();
        int labelHeight =  UiUtils.dpToPx(20f, ctx);
        int dividerMargin = UiUtils.dpToPx(20f, ctx);

        Calendar calendar = new GregorianCalendar();

        Date time = new Date(traits.startTime);
        // The first cell ends at the end of the start day. Later cells end at each following day's
        // end.
        long endTime = DateUtils.endOfDay(time).getTime();
        int currentMonth = DateUtils.monthOfYear(time);
        List<Number> monthDividers = new ArrayList<>();
        // Inclusive day count: ceil((end - start + 1) / 86,400,000). A period from 00:00:00.000 to
        // 23:59:59.999 six days later gives exactly 7.
        int daysInPeriod = (int) Math.ceil(
                (double) ((traits.endTime - traits.startTime) + 1) /
                        (double) DAY_IN_MILLIS);

        //prepare text attributes
        int labelWidth = (int) ((float) getWidth() / daysInPeriod);
        //noinspection PointlessArithmeticExpression
        float textSize = labelWidth < UiUtils.dpToPx(12 * 1f, ctx) ?
                UiUtils.spToPx(8, ctx) :
                UiUtils.spToPx(10, ctx);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        String labelDay;
        float startX = 0;
        float endX = 0;
        float y = 0;

        // The calendar sits at 23:59:59 of the first day, so each add(DATE, 1) lands on the end of
        // the next day, which is the next cell's right edge.
        calendar.setTime(time);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        for(int i = 0; i < daysInPeriod; ++i) {
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            setDayLabelColor(calendar.get(Calendar.DAY_OF_WEEK), paint);

            labelDay = ((Integer) dayOfMonth).toString();
            //if it's the first day
            if(0 == i) {
                // Text height is measured once, from the first label. That fixes one baseline,
                // centred in the upper 20dp band, for every day.
                Rect textRect = new Rect();
                paint.getTextBounds(labelDay, 0, labelDay.length(), textRect);
                int textHeight = textRect.height();
                startX = 0;
                endX = toPixels(endTime - traits.startTime);
                y = canvasHeight - labelHeight -
                        ((dividerMargin - textHeight) / 2f);
            //else if it's the last day
            } else if(i == daysInPeriod - 1) {
                startX = endX;
                // The last cell is stretched to the view width so the labels always reach the
                // right edge.
                endX = getWidth();
            //else positions computing based on end time
            } else {
                startX = endX;
                endX = toPixels(endTime - traits.startTime);
            }
            canvas.drawText(labelDay, startX + (endX - startX) / 2f,
                    y, paint);
            // The month change is detected after stepping. The divider therefore falls at the
            // right edge of the last day of the old month.
            calendar.add(Calendar.DATE, 1);
            time = calendar.getTime();
            endTime = calendar.getTimeInMillis();
            int newMonth = DateUtils.monthOfYear(time);
            //accumulate month separators for drawing later above labels
            if(newMonth != currentMonth) {
                // Flat list of (month, x) pairs: even slots hold months, odd slots hold divider
                // positions.
                monthDividers.add(currentMonth);
                monthDividers.add(endX);
                currentMonth = newMonth;
            }
        }

        //Draw month separators above any labels.
        //Long time intervals will result in separators but short 1-month-only intervals will not.
        DateFormatSymbols provider = DateFormatSymbols.getInstance();
        // Index 0 is January, so monthOfYear values are used as 1 to 12 and looked up at month -
        // 1.
        String[] months = provider.getShortMonths();

        paint.setStrokeWidth(UiUtils.dpToPx(1, ctx));
        Rect textRect = new Rect();
        float labelX = 0;
        // Each month name is centred between the previous divider (0 for the first) and its own
        // divider.
        for(int i = 0; i < monthDividers.size() / 2; ++i) {
            int month = monthDividers.get(i * 2).intValue();
            float dividerX = monthDividers.get((i * 2) + 1).floatValue();
            String label = months[month - 1];
            paint.getTextBounds(label, 0, label.length(), textRect);
            // Centres the month name in the bottom 20dp row.
            float labelY = canvasHeight -
                    ((labelHeight - textRect.height()) / 2);
            paint.setColor(getResources().getColor(R.color.text));
            //draw labels and separators
            canvas.drawText(label, labelX + (dividerX - labelX) / 2f, labelY, paint);
            paint.setColor(getResources().getColor(R.color.line));
            canvas.drawLine(dividerX, 0, dividerX, canvasHeight, paint);
            labelX = dividerX;
        }
        //draw the last month which is open, i.e. has no right separator
        String label = months[currentMonth - 1];
        paint.getTextBounds(label, 0, label.length(), textRect);
        float labelY = canvasHeight -
                ((labelHeight - textRect.height()) / 2);
        paint.setColor(getResources().getColor(R.color.text));
        canvas.drawText(label, (labelX + ((getWidth() - labelX)) / 2), labelY, paint);

    }

    /**
     * Draws a frame around the canvas
     *
     * @param canvas a canvas to draw one
     */
    private void drawFrame(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.line));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // Half-pixel and one-pixel insets pull the 2px stroke in from the canvas edges.
        RectF rect = new RectF(0.5f, 0.5f, getWidth() - 1, getHeight() - 1);

        canvas.drawRect(rect, paint);
    }

    /**
     * Draws horizontal grid lines along a chart.
     *
     * @param canvas a canvas to draw on
     */
    private void drawGridLines(Canvas canvas) {
        // Grid lines are drawn only when traits supply values.
        if(traits.gridValues == null)
        {
            return;
        }

        Context ctx = getContext();
        //build a dashing pattern for the lines
        float[] dash = {UiUtils.dpToPx(4, ctx), UiUtils.dpToPx(3, ctx)};

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.axis_grid));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiUtils.dpToPx(1, ctx));
        paint.setPathEffect(new DashPathEffect(dash, 0));

        // The plot area excludes the footer, whose height traits give in dp.
        float graphHeight = getHeight() -
                UiUtils.dpToPx(traits.bottomPadding(), ctx);

        float valueDensity = (graphHeight / (traits.maxWeight - traits.minWeight));

        for(int i = 0; i < traits.gridValues.size(); ++i) {
            // Values must be Integer objects, or the cast throws. Example: min 50, max 100 and a
            // 500 px plot put 60 at y = 500 - 10 * 10 = 400.
            float lineY = graphHeight -
                    (((Integer) traits.gridValues.get(i)).floatValue() - traits.minWeight) * valueDensity;

            Path path = new Path();
            // Runs from x = 1 to width - 2 so the dashes stay inside the frame.
            path.moveTo(1, lineY);
            path.lineTo(getWidth() - 2, lineY);

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draws the month names along the footer and the years below them.
     * @param canvas a canvas to draw on
     * @param showMonthSeparators draw a vertical line after every month, not only after December
     */
    private void drawDayLabels(Canvas canvas, boolean showMonthSeparators) {
        Context ctx = getContext();

        //adjust the text size based on time interval
        float labelWidth = toPixels(2678400000L);

        //noinspection PointlessArithmeticExpression
        float textSize = labelWidth < UiUtils.dpToPx(12 * 1f, ctx) ?
                UiUtils.spToPx(7, ctx) :
                //noinspection PointlessArithmeticExpression
                labelWidth < UiUtils.dpToPx(100 * 1f, ctx) ?
                        UiUtils.spToPx(8, ctx) :
                        UiUtils.spToPx(9, ctx);

        int canvasHeight = getHeight();
        int labelHeight = UiUtils.dpToPx(20f, ctx);
        int dividerMargin = UiUtils.dpToPx(20f, ctx);

        long startTime = traits.startTime;
        long endTime = traits.endTime;

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(UiUtils.dpToPx(1, ctx));
        paint.setColor(getResources().getColor(R.color.text));

        DateFormatSymbols provider = DateFormatSymbols.getInstance();
        String[] months = provider.getShortMonths();

        //decide if to use just month numbers for saving space
        float sizeOfShortMonthLabel = paint.measureText(months[0]) +
                UiUtils.dpToPx(2f, ctx);
        // The numerals keep the same month - 1 indexing. They are used once a period is narrower
        // than the first short month name plus 2dp.
        months = labelWidth < sizeOfShortMonthLabel ?
                new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"} : months;

        float startX = 0;
        float endX = 0;
        float startX_year = 0;

        // One pass per month. Each pass ends at the month's end or at endTime, whichever comes
        // first.
        while(startTime < endTime) {
            Date time = new Date(startTime);
            int currentMonth = DateUtils.monthOfYear(time);
            int currentYear = DateUtils.getYear(time);
            long monthEndTime = DateUtils.endOfMonth(time).getTime();
            monthEndTime = endTime < monthEndTime ? endTime : monthEndTime;

            String monthNameString = months[currentMonth - 1];

            //position of the current month
            Rect labelRect = new Rect();
            paint.getTextBounds(monthNameString, 0, monthNameString.length(), labelRect);
            startX = endX;
            endX = toPixels(monthEndTime - traits.startTime);
            float labelY = canvasHeight - labelHeight -
                    ((dividerMargin - labelRect.height()) / 2f);

            //draw labels and separators
            paint.setColor(getResources().getColor(R.color.text));

            //draw month names
            canvas.drawText(monthNameString,
                    startX + (endX - startX) / 2f, labelY, paint);

            // A separator is drawn only when the period continues past this month, and only for
            // every month or for December alone.
            if( monthEndTime + 1 < endTime && (showMonthSeparators || currentMonth  == 12) ) {

                //at the end of a year the divider runs through the footer as well
                labelY = currentMonth  == 12 ? canvasHeight : canvasHeight - labelHeight;
                paint.setColor(getResources().getColor(R.color.line));
                // From labelY up to the top. At December it runs from the bottom edge through the
                // year row; otherwise it stops above that row.
                canvas.drawLine(endX, labelY, endX, 0, paint);
            }

            // A year name is written after December and after the final month, centred since the
            // previous year boundary.
            if(currentMonth  == 12 || endTime <= monthEndTime + 1) {
                //draw year names in the December below a divider or at the end of period
                String yearNumberString = ((Integer) currentYear).toString();
                paint.getTextBounds(yearNumberString, 0, yearNumberString.length(), labelRect);
                float labelY_year = canvasHeight -
                        ((labelHeight - labelRect.height()) / 2f);
                paint.setColor(getResources().getColor(R.color.text));
                canvas.drawText(yearNumberString,
                        startX_year + (endX - startX_year) / 2f, labelY_year, paint);
                startX_year = endX;
            }

            // Steps one second past the month end into the next month. After the clamped last
            // month this passes endTime and ends the loop.
            startTime = monthEndTime + 1000L;
        }
    }

    /**
     * Fills the background up with a solid color
     * @param canvas a canvas to draw on
     */
    private void fillBackground(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.background));
    }

    /**
     * Draws alternating vertical background stripes over days, weeks or months.
     * @param period 1 for days, 7 for weeks, anything else for months
     * @param canvas a canvas to draw on
     */
    private void drawStripes(int period, Canvas canvas) {
        long startTime = traits.startTime;
        long endTime = traits.endTime;
        int currentMonth;
        Date time = new Date(startTime);

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.graph_stripe1));
        int footerHeight = UiUtils.dpToPx(20f, getContext());
        // Stripes stop 20dp above the bottom edge.
        int stripeHeight = getHeight() - footerHeight;
        float startX = 0;
        float endX = 0;

        while(startTime < endTime) {
            Date periodEnd;
            int dayOfWeek;
            boolean draw = false;

            // setStripeColor expects Calendar day constants, whose odd values are SUNDAY, TUESDAY,
            // THURSDAY and SATURDAY. Only those days get a stripe.
            if(period == 1) {
                dayOfWeek = DateUtils.dayOfWeek(time);
                if(dayOfWeek % 2 == 1) {
                    draw = true;
                    setStripeColor(dayOfWeek, paint);
                }
                periodEnd = DateUtils.endOfDay(time);
            } else if(period == 7) {
                // Weeks with an even week number and months with an even month number are striped.
                draw = (DateUtils.weekOfYear(time) % 2) == 0;
                periodEnd = DateUtils.endOfWeek(time);
                UiUtils.dpToPx(20f, getContext());
            } else {
                currentMonth = DateUtils.monthOfYear(time);
                draw = (currentMonth % 2) == 0;
                periodEnd = DateUtils.endOfMonth(time);
            }
            startX = endX;
            endX = toPixels(periodEnd.getTime() - traits.startTime);

            if(draw) {
                RectF rect;
                rect = new RectF(startX, 0, endX, stripeHeight);

                canvas.drawRect(rect, paint);
            }
            // One second past the end of the current day, week or month starts the next one.
            startTime = periodEnd.getTime() + 1000L;
            time = new Date(startTime);
        }
    }

    /**
     * Shades the value range between the two highlight values and the range above it.
     * @param canvas a canvas to draw on
     */
    private void drawRangeHighlight(Canvas canvas) {
        int footerHeight = UiUtils.dpToPx(traits.bottomPadding(), getContext());
        int w = getWidth();
        int h = getHeight();

        float vMax = traits.maxWeight;
        float vMin = traits.minWeight;

        // Pixels per value unit. A value v lies (vMax - v) * factor below the top.
        float factor = (h - footerHeight) / (vMax - vMin);

        int maxIdeal = traits.maxIdealWeight;
        int minIdeal = traits.minIdealWeight;

        // The middle band is drawn only when both highlight bounds lie strictly between min and
        // max.
        if(vMin < maxIdeal && minIdeal < vMax) {
            int y0 = (vMax < maxIdeal) ? 1 : (int) ((vMax - maxIdeal) * factor);
            int y1 = (vMin < minIdeal) ? (int) ((vMax - minIdeal) * factor) : (h - footerHeight);
            Rect mid = new Rect(1, y0, w - 2, y1);

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.line_width_target_area));
            canvas.drawRect(mid, paint);
        }

        // Shades from the top down to maxIdeal whenever maxIdeal is below max. If maxIdeal is at or
        // below min, the shading reaches the footer. Example: factor 10, max 100, maxIdeal 60
        // shades down to y = 400.
        if(maxIdeal < vMax) {
            int y = (vMin < maxIdeal) ? (int) ((vMax - maxIdeal) * factor) : (h - footerHeight);
            Rect rect = new Rect(1, 1, w - 2, y);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.graph_range_highlight));
            canvas.drawRect(rect, paint);
        }
    }

    private void drawHeader(Canvas canvas) {
        int h = UiUtils.dpToPx(20f, getContext());
        // Spans the view width, not the canvas width.
        Rect rect = new Rect(0, 0, this.getWidth(), h);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.background_header));
        canvas.drawRect(rect, paint);
    }

    /**
     * Monday, Wednesday and Friday fall to the background colour. drawStripes asks only for odd
     * days.
     */
    private void setStripeColor(final int dayOfWeek, Paint paint) {
        int color;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                color = getResources().getColor(R.color.graph_stripe3);
                break;
            case Calendar.TUESDAY:
                color = getResources().getColor(R.color.graph_stripe1);
                break;
            case Calendar.THURSDAY:
                color = getResources().getColor(R.color.graph_stripe1);
                break;
            case Calendar.SATURDAY:
                color = getResources().getColor(R.color.graph_stripe2);
                break;
            default:
                color = getResources().getColor(R.color.background);
        }
        paint.setColor(color);
    }

    /**
     * Weekend days get their own text colours; every other day uses the plain text colour.
     */
    private void setDayLabelColor(final int dayOfWeek, Paint paint) {
        int color;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                color = getResources().getColor(R.color.text_sunday);
                break;
            case Calendar.SATURDAY:
                color = getResources().getColor(R.color.text_saturday);
                break;
            default:
                color = getResources().getColor(R.color.text);
        }
        paint.setColor(color);
    }

    /**
     * A zero duration maps every time to 0 instead of dividing by zero. The product is taken in
     * long before dividing, and the result is truncated to whole pixels. Example: 1000 px over 10
     * days puts 1 day at 100.
     */
    private float toPixels(long millis) {
        return traits.endTime - traits.startTime == 0 ? 0 :
            millis * getWidth() / (traits.endTime - traits.startTime);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGraph(canvas);
    }

    /**
     * No redraw is requested here; new traits show on the next draw.
     */
    public void setTraits(GraphTraits traits) {
        this.traits = traits;
    }
}
