package graphing;

import java.util.ArrayList;

import jp.belrovan.simpleweight.note.Note;

/**
 * Drawing state that GraphView computes and hands, as one shared instance, to the background,
 * note and data layers. Weights are stored units (thousandths); heights are in dp.
 */
public class GraphTraits {
    /** Visible window of the layers. */
    public long startTime;
    public long endTime;
    /** Weight bounds at the top and bottom of the plot area. */
    public int maxWeight;
    public int minWeight;
    /** Weights of the horizontal grid lines, from the top down. */
    public ArrayList<Integer> gridValues;
    /** Ideal weight range, shaded by the background layer. */
    public int minIdealWeight;
    public int maxIdealWeight;
    /** Body-fat bounds (thousandths) at the bottom and top of the plot area, for the right axis. */
    public int labelStart;
    public int labelEnd;
    /** Height of the note area above the date footer; 0 when no note area is shown. */
    public int noteMargin;
    /** Averaging span in days (0 raw points, 7 weeks, 31 months, 90 quarters). */
    public int averageRange;
    /** The value range includes the target weight, and the target line is drawn. */
    public boolean fitToWindow;
    public boolean monthView;
    public ArrayList<Note> notes;
    /** Start and end times of period ranges, in pairs. */
    public ArrayList<Long> periodRanges = new ArrayList<>();

    /** Height below the plot area: the 40 dp date footer plus the note area. */
    public int bottomPadding() {
        return 40 + noteMargin;
    }
}
