/*
 * A HorizontalScrollView that hands each scroll change to its RuleView once the base class has
 * handled it, so the ruler follows both finger scrolls and scrollTo calls.
 */
package com.jalrolin.tool.toolsbox.largeread.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 承载标尺的HorizontalScrollView, 滚动变化交给标尺
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private RuleView ruleView;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRuleView(RuleView ruleView) {
        this.ruleView = ruleView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolls made before setRuleView reach no ruler.
        if (ruleView != null) {
            ruleView.handleScrollChanged(l, t, oldl, oldt);
        }
    }
}
