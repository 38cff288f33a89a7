/*
 * Passes the end of scroll watching on to a CircleDistributionChart. It marks the chart's
 * animation done, calls each wrapped callback in array order, then redraws the chart once.
 */
package com.ralsavik.chart.views;

/**
 * 标记图表动画状态，通知所有子回调并重绘图表
 */
class ChartDetachCallback implements VectorView.DetachCallback{

    final CircleDistributionChart chart;
    final VectorView.DetachCallback[] callbacks;

    ChartDetachCallback(CircleDistributionChart chart,VectorView.DetachCallback[] callbacks){
        this.chart = chart;
        this.callbacks = callbacks;
    }

    @Override
    public void onScrollWatchEnded() {
        //标识动画已被加载
        chart.animationDone = true;
        for(VectorView.DetachCallback callback:callbacks)
            callback.onScrollWatchEnded();
        chart.invalidate();
    }
}
