package jp.belrovan.simpleweight.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 端を越えたスクロールを検知してリスナに通知する横スクロールビュー
 */
public class GraphScrollView extends HorizontalScrollView {

    /**
     * オーバースクロール時にコールバックが呼ばれるリスナー
     */
    public interface OverScrollListener {
        /**
         * ドラッグ時に呼ばれるコールバック
         * @param overLeft 左オーバースクロールの場合true,右ならfalse
         * @param dx 引っぱり量 ピクセル単位
         * @param isFling タッチ以外によるスクロールの場合true, タッチによる場合false
         */
        void onDragged(boolean overLeft, int dx, boolean isFling);

        /**
         * タッチオフ時に呼ばれるコールバック
         * @param scrollX 指を離した時のX方向のスクロール位置
         */
        void onScrollReleased(int scrollX);
    }

    // true: 左端からオーバースクロール中 false: それ以外
    private boolean leftOverScrolled;
    // true: 右端からオーバースクロール中 false: それ以外
    private boolean rightOverScrolled;
    // ドラッグ開始X座標
    private float touchStartX;
    // ドラッグ中か
    private boolean dragging;
    // オーバースクロール時に呼ばれるリスナ
    private OverScrollListener overScrollListener;
    // タッチ以外によるスクロールの場合にtrue
    private boolean fromFling;

    public GraphScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed;

        // While over-scrolled the parent never sees the events, so the content stays put and
        // overScrollBy is not re-entered from touch; the flags hold until ACTION_UP or
        // ACTION_CANCEL.
        if (leftOverScrolled || rightOverScrolled) {
            // オーバースクロール中は親クラスの処理を呼ばない
            consumed = true;
        } else {
            consumed = super.onTouchEvent(event);
        }

        // Release or cancel clears all drag state and reports the scroll position whether or not
        // an over-scroll happened.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            leftOverScrolled = false;
            rightOverScrolled = false;
            dragging = false;
            touchStartX = 0.0f;
            if (overScrollListener != null) {
                overScrollListener.onScrollReleased(this.getScrollX());
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // overScrollBy sets the flags inside super.onTouchEvent, so the first MOVE that sees
            // them records the start X. dx is measured from there and is positive when dragging
            // right.
            if (!dragging) {
                if (leftOverScrolled || rightOverScrolled) {
                    // オーバースクロール開始位置を記録する
                    touchStartX = event.getX();
                    dragging = true;
                }
            }
            if (leftOverScrolled || rightOverScrolled) {
                if (overScrollListener != null) {
                    int dx = Math.round(event.getX() - touchStartX);
                    overScrollListener.onDragged(leftOverScrolled, dx, fromFling);
                }
            }
        }

        return consumed;
    }

    @Override
    /**
     * 左右の端を越えてスクロールしたかを判定する
     * @param isTouchEvent タッチによるイベントの場合true
     */
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // computeHorizontalScrollRange() - getWidth() is the largest scrollX. A repeated call
        // while a flag is already set falls through to the else branch and clears both flags.
        if (!leftOverScrolled && deltaX < 0 && scrollX <= 0) {
            // 左端を初めてオーバー
            leftOverScrolled = true;
            rightOverScrolled = false;

        } else if (!rightOverScrolled &&
                deltaX > 0 && computeHorizontalScrollRange() - getWidth() <= scrollX) {
            // 右端を初めてオーバー
            leftOverScrolled = false;
            rightOverScrolled = true;

        } else {
            leftOverScrolled = false;
            rightOverScrolled = false;
        }

        // This is recorded on every call and passed to onDragged as isFling.
        fromFling = !isTouchEvent;

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }


    // オーバースクロールのリスナを設定する
    public void setOnOverScrolledListener(final OverScrollListener listener) {
        overScrollListener = listener;
    }


}
