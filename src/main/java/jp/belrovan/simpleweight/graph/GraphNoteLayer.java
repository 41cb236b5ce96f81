/*
 * Draws the note strip under the weight graph and places each note by its time, using the start
 * and end times from the GraphTraits given to setTraits and the view width. onDraw fills the
 * background and, when notes exist, calls drawNotes. drawNotes draws intake and exercise bars, or
 * a small triangle for a note that has only text. When noteMargin exceeds 1, it also passes
 * rectangles to drawIndicators, which lays out the period, excretion and party icons. Icons go per
 * note when one day is wide enough on screen; otherwise flags are merged per day using a day
 * boundary shifted by 3 hours. The shared AppSettings decides whether period icons appear.
 */
package jp.belrovan.simpleweight.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import graphing.GraphTraits;

import java.util.Date;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.note.Note;

import app.measure.DateUtils;
import app.measure.UiUtils;

import app.settings.AppSettings;

/**
 * 体重グラフのメモを表示するレイヤー
 */
public class GraphNoteLayer extends View {

    /**
     * Null until setTraits is called, and onDraw skips the notes while it is null. Setting it does
     * not invalidate the view, so new traits appear at the next draw.
     */
    private GraphTraits traits; // グラフの描画情報
    // 設定
    private AppSettings settings;

    public GraphNoteLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // drawIndicators reads settings, so it is loaded here before any draw can happen.
        initSettings(context);
    }

    /**
     * フラグアイコンを描画
     *
     * @param canvas    Canvas
     * @param iconRect  アイコンを描画する領域
     * @param periodOn  生理フラグ
     * @param excOn     排泄フラグ
     * @param partyOn   飲み会フラグ
     */
    private void drawIndicators(Canvas canvas, RectF iconRect, boolean periodOn,
                                boolean excOn, boolean partyOn) {
        // Counts only the icons that will be drawn, so a set period flag adds nothing while the
        // women's note setting is off. The count is used only to centre the group.
        int iconCount = 0;
        if (settings.isWomenNoteOn()) {
            if (periodOn) {
                iconCount++;
            }
        }
        if (excOn) {
            iconCount++;
        }
        if (partyOn) {
            iconCount++;
        }

        // アイコンの配置を決める
        PointF[] iconPos = new PointF[3];
        // The note margin in px is also the height of the icon band below baseYPx in drawNotes. A
        // rectangle wider than it gets a horizontal row of larger icons; a narrower one gets a
        // column.
        int requiredWidth = UiUtils.dpToPx(traits.noteMargin, this.getContext());
        int size;
        int slot = 0;
        if (requiredWidth < iconRect.width()) {
            // 領域の幅が十分な場合: 横に並べる
            size = UiUtils.dpToPx(15.0f, this.getContext());
            // Centres the group horizontally: a 90px rect holding two 30px icons starts at left +
            // 15.
            float sx = iconRect.left + (iconRect.width() - (size * iconCount)) / 2;
            // Centres the row vertically within the band's height, not the rect's height.
            float sy = iconRect.top + (requiredWidth - size) / 2.0f;
            // All three slots are filled whatever iconCount is; slot below takes them in the order
            // period, excretion, party, so unused slots are the trailing ones.
            for (int i = 0; i < 3; i++) {
                iconPos[i] = new PointF(sx + (size * i), sy);
            }
        } else {
            // 領域の幅が狭い場合: 縦に並べる
            size = UiUtils.dpToPx(10.0f, this.getContext());
            float sx = iconRect.left + (iconRect.width() - size) / 2;
            // Centres the column: three 20px icons in a 100px-high rect start 20px below the top.
            float sy = iconRect.top + (iconRect.height() - (size * iconCount)) / 2;
            for (int i = 0; i < 3; i++) {
                iconPos[i] = new PointF(sx, sy + (size * i));
            }
        }

        if (settings.isWomenNoteOn()) {
            // 生理フラグ
            if (periodOn) {
                Bitmap icon;
                Paint paint = new Paint();
                Resources resources = this.getResources();
                // Each icon is decoded from resources on every draw and scaled to a size×size
                // square when its width differs.
                Bitmap orgIcon = BitmapFactory.decodeResource(resources, R.drawable.graph_flag_period);
                if (orgIcon.getWidth() != size) {
                    icon = UiUtils.scaleBitmap(orgIcon, size, size);
                } else {
                    icon = orgIcon;
                }
                canvas.drawBitmap(icon, iconPos[slot].x, iconPos[0].y, paint);
                // Advancing slot lets the next icon drawn take the next position, so skipped flags
                // leave no gap.
                slot++;
            }
        }
        if (excOn) {
            // 排泄フラグ
            Bitmap icon;
            Paint paint = new Paint();
            Resources resources = this.getResources();
            Bitmap orgIcon = BitmapFactory.decodeResource(resources, R.drawable.graph_flag_excretion);
            if (orgIcon.getWidth() != size) {
                icon = UiUtils.scaleBitmap(orgIcon, size, size);
            } else {
                icon = orgIcon;
            }
            canvas.drawBitmap(icon, iconPos[slot].x, iconPos[slot].y, paint);
            slot++;
        }
        if (partyOn) {
            // 飲み会フラグ
            Bitmap icon;
            Paint paint = new Paint();
            Resources resources = this.getResources();
            Bitmap orgIcon = BitmapFactory.decodeResource(resources, R.drawable.graph_flag_party);
            if (orgIcon.getWidth() != size) {
                icon = UiUtils.scaleBitmap(orgIcon, size, size);
            } else {
                icon = orgIcon;
            }
            canvas.drawBitmap(icon, iconPos[slot].x, iconPos[slot].y, paint);
        }
    }

    /**
     * グラフにメモを描画する
     * @param canvas Canvas
     */
    private void drawNotes(Canvas canvas) {
        Context context = this.getContext();

        // Pixels per millisecond across the traits' time range. For example, 1000px over 10 days
        // is about 1.16e-6.
        float scalePxPerMs = (float)getWidth() / (float)(traits.endTime - traits.startTime);

        // 長さ・幅
        int indHalfWidth = UiUtils.dpToPx(10.0f, context);
        int indUnitHeight = UiUtils.dpToPx(20.0f, context);

        // Four hours in px, so at the scale above this is about 17px. Capping halfWidth at it
        // means notes at least 8 hours apart never have overlapping bars.
        int maxHalfWidth = (int)Math.round(scalePxPerMs * 60 * 60 * 1000 * 4); // 4時間
        int halfWidth = Math.min(maxHalfWidth, indHalfWidth);
        int offset = UiUtils.dpToPx(0.5f, context);
        int viewHeight = getHeight();
        // Bars and triangles stand on this line. The strip noteMargin dp high below it holds the
        // icons.
        int baseYPx = viewHeight - UiUtils.dpToPx(traits.noteMargin, context);

        // The width of one day in px, used both for the per-note versus per-day choice and as the
        // width of a day's icon rect.
        float flagAreaWidth = scalePxPerMs * 24 * 60 * 60 * 1000;

        // 日の境界時刻(3時区切り)
        long prevNoteTime = 0;
        // "日にち内の"フラグ表示用フィールド
        boolean periodOn = false;
        boolean excOn = false;
        boolean partyOn = false;

        // The per-day grouping below detects a new day only when a note passes the current
        // boundary, so it relies on notes being in ascending time order.
        for (int no = 0, count = traits.notes.size(); no < count; no++) {
            Note note = traits.notes.get(no);

            // 摂取カロリーを棒グラフで表示
            if (0 < note.dietValue) {
                // The intake bar sits just left of the note's x, and its height is dietValue
                // fifths of 20dp: a value of 3 gives 12dp.
                RectF rect = new RectF(
                        (note.time - traits.startTime) * scalePxPerMs - halfWidth - offset,
                        baseYPx - note.dietValue * indUnitHeight / 5.0f,
                        (note.time - traits.startTime) * scalePxPerMs - offset,
                        baseYPx);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(R.color.note_indicator_diet));
                canvas.drawRect(rect, paint);
            }
            // 消費カロリーを棒グラフで表示
            if (0 < note.exerciseValue) {
                // The exercise bar mirrors the intake bar to the right. The two offsets leave a
                // 1dp gap between them.
                RectF rect = new RectF(
                        (note.time - traits.startTime) * scalePxPerMs + offset,
                        baseYPx - note.exerciseValue * indUnitHeight / 5.0f,
                        (note.time - traits.startTime) * scalePxPerMs + halfWidth + offset,
                        baseYPx);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(R.color.note_indicator_exercise));
                canvas.drawRect(rect, paint);
            }
            // 摂取カロリーも消費カロリーもゼロなら、文字メモがあったら旗で表示
            if (note.dietValue == 0 && note.exerciseValue == 0) {
                // The triangle is drawn only when both values are exactly zero and the text is
                // non-empty. Negative values draw neither a bar nor a triangle.
                if (note.text != null && 0 < note.text.length()) {
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    // The triangle spans from halfWidth left of the note to halfWidth right of it,
                    // shifted left by offset, with its apex 5dp above baseYPx.
                    float flagBottomXPx =
                            (note.time - traits.startTime) * scalePxPerMs - halfWidth - offset;
                    path.moveTo(flagBottomXPx, baseYPx);
                    path.lineTo(flagBottomXPx + halfWidth, baseYPx - UiUtils.dpToPx(5.0f, context));
                    path.lineTo(flagBottomXPx + halfWidth * 2, baseYPx);
                    path.close();
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(getResources().getColor(R.color.note_indicator_text));
                    canvas.drawPath(path, paint);
                }
            }

            if (1 < traits.noteMargin) {
                RectF backRect;

                // 1日分の幅が十分広ければメモごとにフラグアイコンを描画
                if (10 * halfWidth < flagAreaWidth) {

                    float noteTm = (note.time - traits.startTime) * scalePxPerMs;
                    int iconWidth = UiUtils.dpToPx(15.0f, context);
                    // The rect is three 15dp icons wide, centred on the note's x, and runs from
                    // baseYPx to the view's bottom.
                    backRect = new RectF(noteTm - iconWidth * 3 / 2f, baseYPx,
                            noteTm + iconWidth * 3 / 2f, viewHeight);

                    drawIndicators(canvas, backRect, note.periodOn, note.excretionOn, note.partyOn);

                } else {
                    if (no == 0) {
                        // The day boundary is the end of the day that DateUtils.endOfDay gives for
                        // the time 3 hours earlier, moved 3 hours later. A note at 01:30 therefore
                        // falls in the previous day's group, whose boundary is around 03:00.
                        prevNoteTime = DateUtils.endOfDay(new Date(note.time - 3 * 60 * 60 * 1000)).getTime() + 3 * 60 * 60 * 1000;
                    }

                    // 新しい日のメモか?
                    if (prevNoteTime < note.time && no != 0) {
                        // 前の日までにまとめたフラグが設定されていたら表示
                        if (periodOn || excOn || partyOn) {
                            // Subtracting one day from the boundary gives that day's 3-hour mark,
                            // and subtracting 3 more hours gives the start of the calendar day. So
                            // the rect covers roughly midnight to midnight.
                            float xPx = (prevNoteTime - 24 * 60 * 60 * 1000 - 3 * 60 * 60 * 1000 - traits.startTime) * scalePxPerMs;
                            backRect = new RectF(xPx, baseYPx, xPx + flagAreaWidth, viewHeight);
                            drawIndicators(canvas, backRect, periodOn, excOn, partyOn);
                        }

                        // この日のフラグで初期化する
                        periodOn = note.periodOn;
                        excOn = note.excretionOn;
                        partyOn = note.partyOn;

                        // 次の日の境界時刻を設定
                        prevNoteTime = DateUtils.endOfDay(new Date(note.time - 3 * 60 * 60 * 1000)).getTime() + 3 * 60 * 60 * 1000;

                    } else {
                        // 同じ日のメモの場合はフラグをまとめる
                        periodOn |= note.periodOn;
                        excOn |= note.excretionOn;
                        partyOn |= note.partyOn;
                    }

                    // 最後のメモの場合、まとめたフラグを表示
                    if (no == count - 1 && (periodOn || excOn || partyOn)) {
                        float xPx = (prevNoteTime - 24 * 60 * 60 * 1000 - 3 * 60 * 60 * 1000 - traits.startTime) * scalePxPerMs;
                        backRect = new RectF(xPx, baseYPx, xPx + flagAreaWidth, viewHeight);
                        drawIndicators(canvas, backRect, periodOn, excOn, partyOn);
                    }
                }

            }
        }
    }

    private void initSettings(final Context context) {
        settings = AppSettings.getInstance(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 背景を塗りつぶす
        canvas.drawColor(getResources().getColor(R.color.graph_note_layer_background));

        // The background is filled on every draw, and notes are drawn only when traits and a
        // non-empty note list are present.
        if (traits != null && traits.notes != null && 0 < traits.notes.size()) {

            // メモを描く
            drawNotes(canvas);
        }
    }

    public void setTraits(GraphTraits traits) {
        this.traits = traits;
    }

}
