/*
 * Plots a BAC curve around the current time with AndroidPlot. newInstance packs parallel time and
 * BAC arrays, a limit and the current time into the arguments Bundle, and onCreate unpacks them
 * into fields. onActivityCreated builds the chart once the host activity's views exist, so that
 * ordering is required. The curve is split at the current time into a solid past series and a
 * dashed future series. Both are padded with zero points at their far ends and joined at an
 * interpolated point for now, while a flat series marks the limit across the visible window.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The BacGraphFragment class implements the fragment that shows the graph of the BAC history.
 */
public class BacGraphFragment extends Fragment {
    private static final String ARG_BAC_CURVE_Y = "param1";
    private static final String ARG_BAC_CURVE_X = "param2";
    private static final String ARG_BAC_LIMIT = "param3";
    private static final String ARG_CURRENT_TIME = "param4";
    private final static String TAG = "BacGraphFragment";
    /**
     * Extra margin beyond the visible window, so the zero padding points added to the curve fall
     * outside the fixed domain and the line drops to zero off-screen rather than inside the view.
     */
    private final static int GRAPH_NUMBER_IGNORE_OVERFLOW = 600000; // 10 min
    private final static int GRAPH_PAST_LIMIT = 10800000; // 3 hrs
    private final static int GRAPH_FUTURE_LIMIT = 10800000; // 3 hrs

    /**
     * Parallel arrays in which index i pairs time mBACCurveX[i] with BAC mBACCurveY[i]. Times are
     * read as epoch milliseconds by the SimpleDateFormat axis labels and must be ascending for the
     * past/future split below.
     */
    private double[] mBACCurveY;
    private long[] mBACCurveX;
    private double mBACLimit;
    private long mCurrentTime;

    private XYPlot mPlot;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BacGraphFragment.
     */
    public static BacGraphFragment newInstance(double[] BACCurveY, long BACCurveX[], double BACLimit, long currentTime) {
        // Unequal lengths would break the index pairing, so the factory logs the mismatch and
        // returns null, which callers must handle.
        if (BACCurveY.length == BACCurveX.length) {
            BacGraphFragment fragment = new BacGraphFragment();
            Bundle args = new Bundle();
            args.putDoubleArray(ARG_BAC_CURVE_Y, BACCurveY);
            args.putLongArray(ARG_BAC_CURVE_X, BACCurveX);
            args.putDouble(ARG_BAC_LIMIT, BACLimit);
            args.putLong(ARG_CURRENT_TIME, currentTime);
            fragment.setArguments(args);
            return fragment;
        } else {
            Log.e(TAG, "BACCurve data is corrupted X and Y doesn't correspond. (X.l: " + Integer.toString(BACCurveX.length) + ", Y.l: " + Integer.toString(BACCurveY.length) + ")");
            return null;
        }
    }

    public BacGraphFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBACCurveY = getArguments().getDoubleArray(ARG_BAC_CURVE_Y);
            mBACCurveX = getArguments().getLongArray(ARG_BAC_CURVE_X);
            mBACLimit = getArguments().getDouble(ARG_BAC_LIMIT);
            mCurrentTime = getArguments().getLong(ARG_CURRENT_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bacgraph, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With an empty curve nothing is configured or drawn, and the plot stays as the layout
        // defines it.
        if (mBACCurveX.length == 0) {
            Log.e(TAG, "BAC curve is empty");
        } else {
            // Graphic introduction
            mPlot = (XYPlot) getActivity().findViewById(R.id.BACGraphPlot);

            // Minimalistic plot
            mPlot.getLayoutManager().remove(mPlot.getLegendWidget());
            mPlot.getLayoutManager().remove(mPlot.getTitleWidget());
            mPlot.getLayoutManager().remove(mPlot.getDomainLabelWidget());
            mPlot.getLayoutManager().remove(mPlot.getRangeLabelWidget());

            mPlot.getGraphWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_LEFT,
                    0, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
            mPlot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));

            // Set domain boundaries
            mPlot.setDomainBoundaries(mCurrentTime - GRAPH_PAST_LIMIT, mCurrentTime + GRAPH_FUTURE_LIMIT, BoundaryMode.FIXED);
            // The six-hour window divided by 4 gives a step of 5400000 ms, which is 90 minutes, so
            // ticks fall at now minus 3 h, minus 1.5 h, now, plus 1.5 h and plus 3 h.
            mPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (GRAPH_PAST_LIMIT + GRAPH_FUTURE_LIMIT) / 4);

            // Date
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
            mPlot.setDomainValueFormat(sdf);

            // Decimal format for BAC
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // The range starts slightly below zero, so removing the minus sign makes a label such
            // as -0.0007 read as 0.00 instead of -0.00.
            decimalFormat.setNegativePrefix("");
            mPlot.setRangeValueFormat(decimalFormat);

            // Find the maximum of the plot
            double maxBAC = mBACLimit * 2;
            for (int i = 0; i < mBACCurveY.length; i++) {
                if (mBACCurveY[i] > maxBAC) {
                    maxBAC = mBACCurveY[i];
                }
            }
            // Rounds the maximum up to the next multiple of 0.02. For example, 0.13 / 0.02 = 6.5,
            // which truncates to 6, adds 1 and gives 0.14. The lower bound 0.14 / 200 = 0.0007
            // below zero keeps zero-valued points from sitting exactly on the edge.
            double upperLimitBac = ((int) (maxBAC / 0.02) + 1) * 0.02;
            mPlot.setRangeBoundaries(-(upperLimitBac / 200), upperLimitBac, BoundaryMode.FIXED);

            // One quarter of the upper bound, rounded to hundredths. For example, 0.14 / 4 =
            // 0.035, and 100 × 0.035 rounds to 4, giving 0.04. A step of zero or less is unusable,
            // so in that case a single step spanning the whole upper bound is used instead.
            double numberStepsY = Math.round(100 * upperLimitBac / 4) / 100.0;
            if (numberStepsY <= 0) {
                numberStepsY = upperLimitBac;
            }

            mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, numberStepsY);

            // Beginning and end of plot
            TreeMap<Long, Double> bacPastPlot = new TreeMap<>();
            TreeMap<Long, Double> bacFuturePlot = new TreeMap<>();

            // Divide the curve in past and future
            int i;
            // Relies on ascending times: the first point later than now ends the past part. A
            // point exactly at now counts as past, and i carries over so the second loop takes
            // every remaining point as future.
            for (i = 0; (i < mBACCurveX.length) && (mBACCurveX[i] <= mCurrentTime); i++) {
                bacPastPlot.put(mBACCurveX[i], mBACCurveY[i]);
            }
            for (; i < mBACCurveX.length; i++) {
                bacFuturePlot.put(mBACCurveX[i], mBACCurveY[i]);
            }
            // Find the starting and ending point of curve
            long startingTime = mCurrentTime - GRAPH_PAST_LIMIT - GRAPH_NUMBER_IGNORE_OVERFLOW;
            long endingTime = mCurrentTime + GRAPH_FUTURE_LIMIT + GRAPH_NUMBER_IGNORE_OVERFLOW;
            long plotStartingTime = (!bacPastPlot.isEmpty()) ? bacPastPlot.firstKey() : startingTime;
            long plotEndingTime = (!bacFuturePlot.isEmpty()) ? bacFuturePlot.lastKey() : endingTime;

            // To cut the curve at a decided point that is NOT necessary in the maps
            startingTime = (startingTime < plotStartingTime) ? startingTime : plotStartingTime;
            endingTime = (endingTime > plotEndingTime) ? endingTime : plotEndingTime;
            bacPastPlot.put(startingTime - 1, 0.0);
            bacPastPlot.put(startingTime, 0.0);
            bacFuturePlot.put(endingTime, 0.0);
            bacFuturePlot.put(endingTime + 1, 0.0);

            // Update current BAC and add current time on each map
            long previousPlotTime = bacPastPlot.lastKey();
            double previousPlotBAC = bacPastPlot.lastEntry().getValue();
            long nextPlotTime = bacFuturePlot.firstKey();
            double nextPlotBAC = bacFuturePlot.firstEntry().getValue();

            // Linear interpolation between the neighbouring points. For example, previous (0 ms,
            // 0.08), next (600000 ms, 0.06) and now 300000 ms give 0.08 + (−0.02) × 0.5 = 0.07,
            // which is then passed through formatBac.
            double currentBAC = BacCalculator.formatBac(previousPlotBAC + (nextPlotBAC - previousPlotBAC) * (mCurrentTime - previousPlotTime) / (nextPlotTime - previousPlotTime));

            // Putting the same point in both maps makes the solid past line and the dashed future
            // line meet at the current time.
            bacPastPlot.put(mCurrentTime, currentBAC);
            bacFuturePlot.put(mCurrentTime, currentBAC);

            List<Number> bacPastPlotX = new ArrayList<>();
            List<Number> bacPastPlotY = new ArrayList<>();
            List<Number> bacFuturePlotX = new ArrayList<>();
            List<Number> bacFuturePlotY = new ArrayList<>();

            // TreeMap iterates in ascending key order, so each series lists its points in time
            // order.
            for (Map.Entry<Long, Double> entryPast : bacPastPlot.entrySet()) {
                bacPastPlotX.add(entryPast.getKey());
                bacPastPlotY.add(entryPast.getValue());
            }
            for (Map.Entry<Long, Double> entryFuture : bacFuturePlot.entrySet()) {
                bacFuturePlotX.add(entryFuture.getKey());
                bacFuturePlotY.add(entryFuture.getValue());
            }

            // Draw limit line
            List<Number> limitPlotX = new ArrayList<>();
            List<Number> limitPlotY = new ArrayList<>();

            // Two points at the window edges, both at the limit value, draw a horizontal line
            // across the whole visible domain.
            limitPlotY.add(mBACLimit);
            limitPlotY.add(mBACLimit);
            limitPlotX.add(mCurrentTime - GRAPH_PAST_LIMIT);
            limitPlotX.add(mCurrentTime + GRAPH_FUTURE_LIMIT);

            XYSeries limitPlotSeries = new SimpleXYSeries(limitPlotX, limitPlotY, this.getActivity().getResources().getString(R.string.bac_graph_limit_plot_name));

            // Add limit to plot
            LineAndPointFormatter limitPlotFormatter = new LineAndPointFormatter();
            limitPlotFormatter.setPointLabelFormatter(new PointLabelFormatter());
            // Line and point styling for each series is read from an XML resource rather than set
            // in code.
            limitPlotFormatter.configure(getActivity().getApplicationContext(), R.xml.line_point_formatter_bac_limit);
            mPlot.addSeries(limitPlotSeries, limitPlotFormatter);

            // Add past to plot
            XYSeries bacPastPlotSeries = new SimpleXYSeries(bacPastPlotX, bacPastPlotY, this.getActivity().getResources().getString(R.string.bac_graph_bac_plot_name));

            LineAndPointFormatter bacPastPlotFormatter = new LineAndPointFormatter();
            bacPastPlotFormatter.setPointLabelFormatter(new PointLabelFormatter());
            bacPastPlotFormatter.configure(getActivity().getApplicationContext(), R.xml.line_point_formatter_bac_curve);
            mPlot.addSeries(bacPastPlotSeries, bacPastPlotFormatter);
            // Add future to plot

            XYSeries bacFuturePlotSeries = new SimpleXYSeries(bacFuturePlotX, bacFuturePlotY, this.getActivity().getResources().getString(R.string.bac_graph_bac_plot_name));

            LineAndPointFormatter bacFuturePlotFormatter = new LineAndPointFormatter();
            bacFuturePlotFormatter.setPointLabelFormatter(new PointLabelFormatter());
            bacFuturePlotFormatter.configure(getActivity().getApplicationContext(), R.xml.line_point_formatter_bac_curve);
            // The formatter's own Paint is changed in place so that only the future series gets
            // dashes, drawn as 10 pixels on and 5 pixels off.
            Paint dashConfig = bacFuturePlotFormatter.getLinePaint();
            dashConfig.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
            bacFuturePlotFormatter.setLinePaint(dashConfig);
            mPlot.addSeries(bacFuturePlotSeries, bacFuturePlotFormatter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
