/*
 * Draws a horizontal ruler that sits inside a MyHorizontalScrollView and turns the scroll offset
 * into a scale value. Ticks start at half the screen width, so at offset 0 the zero tick lies that
 * far from the view's left edge, and the measured width leaves room to scroll the last tick to the
 * same spot. Lifting the finger on the scroll view starts a 50 ms polling loop on a main-looper
 * handler that waits for the offset to stop changing, then snaps it to the nearest tenth of a
 * large division. handleScrollChanged reports each offset to the OnScaleListener in large
 * divisions; setHorizontalScrollView must be called before any method that scrolls.
 */
package com.jalrolin.tool.toolsbox.largeread.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jalrolin.tool.toolsbox.largeread.utils.DimenUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 标尺刻度
 */
public class RuleView extends View {

    private Paint paint;
    private float textSize;
    private float baseY;
    private float tickLength;//刻度线长度
    /**
     * 500 ticks at 10 per large division give 50 labelled divisions.
     */
    private int tickCount = 500;//总刻度数(包含小刻度)
    private float centerX;
    private float unitWidth = 10f;//相邻刻度线的间距
    private float tickSpacing = 10f;//相邻大刻度之间的距离
    private float smallTickLength = 10f;//短刻度长度
    private float largeTickLength = 22f;//长刻度长度
    private DisplayMetrics displayMetrics = null;
    private Context context;
    private DecimalFormat integerFormat;
    /**
     * Starts far from any real offset, so the first poll records the offset instead of snapping at
     * once.
     */
    private int lastScrollX = -999999999;
    private Handler handler = null;
    private MyHorizontalScrollView scrollView;
    private int scaleDivisions = 10;//一大格包含的刻度数
    private int scaleValue = 10;//刻度值的放大倍数
    public OnScaleListener scaleListener;
    boolean enabled = true;
    DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));// 保留1位小数, 小数点为"."以便parseDouble
    private Runnable scrollChecker = new Runnable() {

        public void run() {
            // Two equal readings 50 ms apart count as stopped.
            if (lastScrollX == scrollView.getScrollX()) {
                // 滚动已停止, 对齐到最近的0.1大格
                try {
                    // Pixels become large divisions and the one-decimal format rounds them: with
                    // unitWidth 30 px a division is 300 px, so offset 457 gives 1.523, formatted
                    // "1.5", and the view scrolls back to 450.
                    float s = scrollView.getScrollX() / (unitWidth * scaleDivisions);
                    int x = (int) (Double.parseDouble(decimalFormat.format(s)) * unitWidth * scaleDivisions);
                    scrollView.smoothScrollTo(x, 0);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // 取消
                handler.removeCallbacks(this);
            } else {
                lastScrollX = scrollView.getScrollX();
                // 如果还在滚动，延时50毫秒再检查；
                handler.postDelayed(this, 50);
            }
        }
    };
    int currentScrollX = 0;

    public RuleView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * 计算文字长度
     */
    private float measureTextWidth(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0f;
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize * displayMetrics.scaledDensity);
        return textPaint.measureText(text);
    }

    public void init() {
        integerFormat = new DecimalFormat("0");
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(Color.parseColor("#999999"));
        textSize = DimenUtils.dp2px(context, 16);//字号
        baseY = DimenUtils.dp2px(context, 0);
        tickLength = DimenUtils.dp2px(context, 10);
        unitWidth = DimenUtils.dp2px(context, 10);
        // Ruler origin in pixels, taken from the screen width rather than this view's width.
        centerX = DimenUtils.getScreenWidth(context) / 2f;
        // Bound to the main looper, so scrollChecker runs on the UI thread where the scroll view
        // can be touched.
        handler = new Handler(context.getMainLooper());
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.scaleListener = listener;
    }

    public void handleScrollChanged(int l, int t, int oldl, int oldt) {
        currentScrollX = l;
        // Offset in large divisions, e.g. 450 px / 30 px / 10 = 1.5; scaleListener is used without
        // a null check, so it must be set before scrolling starts.
        scaleListener.onScaleChanged(l / unitWidth / scaleDivisions);//刻度变化
    }

    public Float getMaxScaleValue() {
        return 33f;
    }

    public void setMaxScaleValue(Float maxScaleValue) {
    }

    public void setMinScaleValue(Float minScaleValue) {
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(0xff121212);

        //1. 所有刻度
        for (int i = 0; i <= tickCount; i++) {
            // Every fifth tick is long while labels come every scaleDivisions ticks, so long ticks
            // mark each half and whole division.
            if (i % 5 == 0) {
                tickLength = DimenUtils.dp2px(context, largeTickLength);
            } else {
                tickLength = DimenUtils.dp2px(context, smallTickLength);
            }
            canvas.drawLine(centerX + i * unitWidth, baseY, centerX + i * unitWidth, baseY + tickLength, paint);
        }

        //2. 所有刻度文字
        paint.setTextSize(textSize);
        tickSpacing = unitWidth * scaleDivisions;//每隔整刻度的距离
        paint.setColor(0xff333333);
        for (int i = 0; i <= (tickCount / scaleDivisions); i++) {//整刻度
            // Integer division: with scaleValue 10, i = 3 gives 30 / 10 = 3; with scaleValue 20 it
            // gives 6.
            String txt = integerFormat.format(scaleValue * i / 10);
            float txtWidth = DimenUtils.px2dp(context, measureTextWidth(txt)) / 2f;
            canvas.drawText(txt, centerX - txtWidth + i * tickSpacing, baseY + DimenUtils.dp2px(context, largeTickLength) + DimenUtils.dp2px(context, 24), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ruler length plus one screen width minus 20 px, enough for the last tick to be scrolled
        // to the origin position.
        int width = (int) (tickCount * unitWidth + DimenUtils.getScreenWidth(context) - 20);
        setMeasuredDimension(width, heightMeasureSpec);
    }

    public void setDefaultScaleValue(final float scaleValue) {
        // The value is in tenths of a large division: 15 with scaleDivisions 10 scrolls to 15 *
        // unitWidth, which is 1.5 divisions.
        final int scrollX = (int) (scaleValue * unitWidth * scaleDivisions / 10f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollX, 0);
            }
        }, 100);
    }

    /**
     * 设置与标尺联动的scrollView, 抬手后对齐刻度
     */
    public void setHorizontalScrollView(MyHorizontalScrollView horizontalScrollView) {
        this.scrollView = horizontalScrollView;

        // Returning false leaves the scroll view to handle every touch itself; this listener only
        // starts the snap check on lift and cancels a pending one while dragging.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // 开始检查滚动是否停止
                        handler.post(scrollChecker);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 取消检查
                        handler.removeCallbacks(scrollChecker);
                        break;
                }
                return false;
            }
        });
    }

    public void setScaleScroll(float scaleValue) {
        // Value 1 maps to offset 0, so 2.5 scrolls 1.5 large divisions.
        int x = (int) ((scaleValue - 1) * unitWidth * scaleDivisions);
        scrollView.smoothScrollTo(x, 0);
    }

    public void setScaleValue(int iValue) {
        // Only the label multiplier changes; labels use it on the next draw.
        this.scaleValue = iValue;
    }


    public interface OnScaleListener {
        void onScaleChanged(float scaleData);
    }

}
