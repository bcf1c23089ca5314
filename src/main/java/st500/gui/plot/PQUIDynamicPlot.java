/*
 * Embeds four stacked subplots of three series each, sharing one time axis and styled light blue
 * on black, in a panel that plots values pushed in from outside. The constructor builds, for each
 * subplot, a three-series dataset, a styled range axis and a renderer coloured by render, then
 * joins them under a combined plot that scrolls over the last minute. No timer lives here: each
 * call to update appends one point to all twelve series, stamped with the same millisecond and
 * taken from the matching cell of an ST500OperateValue.
 */
package st500.gui.plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.BorderFactory;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import st.office.gui.OfficePanel;
import st.office.utils.Colors;

import st500.protocol.data.ST500OperateValue;

public class PQUIDynamicPlot extends OfficePanel {

	private static final Font font = new Font("Dialog", Font.PLAIN, 11);
	private static final Paint FG = Colors.clLightSkyBlue;
	private static final Paint BG = Color.black;

	/**
	 * Subplot indexes from top to bottom; they also pick the second index of the values array read
	 * in update.
	 */
	private static final int PLOT_U = 0;
	private static final int PLOT_I = 1;
	private static final int PLOT_P = 2;
	private static final int PLOT_Q = 3;
	private static final int PLOT_NUM = 4;

	private final TimeSeriesCollection datasets[];
	private final double lastValue[];
	/**
	 * Colours for series 0 to 2 of each subplot; render indexes this array, so it can style at
	 * most three series.
	 */
	private final static Color color[] = {Color.green, Color.yellow, Color.red};

	public PQUIDynamicPlot(String title) {
		super(new BorderLayout());

		CombinedDomainXYPlot plot = new CombinedDomainXYPlot(new DateAxis("\u0412\u0440\u0435\u043c\u044f"));
		datasets = new TimeSeriesCollection[PLOT_NUM];
		lastValue = new double[PLOT_NUM];

		for (int i = 0; i < PLOT_NUM; i++) {
			lastValue[i] = 100.0;

			NumberAxis rangeAxis;
			switch (i) {
				case PLOT_U:
					rangeAxis = new NumberAxis("U, B");
					datasets[i] = new TimeSeriesCollection(new TimeSeries("Ua"));
					datasets[i].addSeries(new TimeSeries("Ub"));
					datasets[i].addSeries(new TimeSeries("Uc"));
					break;

				case PLOT_I:
					rangeAxis = new NumberAxis("I, A");
					datasets[i] = new TimeSeriesCollection(new TimeSeries("Ia"));
					datasets[i].addSeries(new TimeSeries("Ib"));
					datasets[i].addSeries(new TimeSeries("Ic"));
					break;

				case PLOT_P:
					rangeAxis = new NumberAxis("P, \u0412\u0442");
					datasets[i] = new TimeSeriesCollection(new TimeSeries("Pa"));
					datasets[i].addSeries(new TimeSeries("Pb"));
					datasets[i].addSeries(new TimeSeries("Pc"));
					break;

				case PLOT_Q:
					rangeAxis = new NumberAxis("Q, \u0432\u0430\u0440");
					datasets[i] = new TimeSeriesCollection(new TimeSeries("Qa"));
					datasets[i].addSeries(new TimeSeries("Qb"));
					datasets[i].addSeries(new TimeSeries("Qc"));
					break;

				default:
					continue;
			}

			rangeAxis.setAutoRangeIncludesZero(false);
			rangeAxis.setAxisLineVisible(true);
			rangeAxis.setAxisLinePaint(FG);
			rangeAxis.setLabelPaint(FG);
			rangeAxis.setLabelFont(font);
			rangeAxis.setTickMarkPaint(FG);
			rangeAxis.setTickLabelFont(font);
			rangeAxis.setTickLabelPaint(FG);

			StandardXYItemRenderer rnd = new StandardXYItemRenderer();
			XYPlot subplot = new XYPlot(datasets[i], null, rangeAxis, rnd);
			render(rnd, 3);

			subplot.setBackgroundPaint(BG);

			subplot.setDomainGridlinePaint(FG);
			subplot.setRangeGridlinePaint(FG);
			plot.add(subplot);
		}

		final JFreeChart chart = new JFreeChart(title, plot);
		chart.setBorderPaint(FG);
		chart.setBorderVisible(false);
		chart.setBackgroundPaint(BG);
		// With the legend hidden, phases are told apart only by colour, in insertion order a, b,
		// c.
		chart.getLegend().setVisible(false);
		chart.getTitle().setPaint(FG);

		final ValueAxis axis = plot.getDomainAxis();
		axis.setAutoRange(true);
		axis.setFixedAutoRange(60000.0);
		axis.setAxisLinePaint(FG);
		axis.setLabelPaint(FG);
		axis.setLabelFont(font);
		axis.setTickMarkPaint(FG);
		axis.setTickLabelFont(font);
		axis.setTickLabelPaint(FG);

		final ChartPanel chartPanel = new ChartPanel(chart);
		add(chartPanel, BorderLayout.CENTER);
		chartPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * Gives each of the first num series a filled 4 by 4 square centred on its point, because the
	 * rectangle starts at -2,-2.
	 */
	private static void render(StandardXYItemRenderer rnd, int num) {
		rnd.setBaseShapesVisible(true);

		for (int i = 0; i < num; i++) {
			rnd.setSeriesPaint(i, color[i]);
			rnd.setSeriesFillPaint(i, color[i]);

			rnd.setSeriesShape(i, new Rectangle(-2, -2, 4, 4));
			rnd.setSeriesShapesFilled(i, true);
		}
	}

	/**
	 * Reads op.getValues() as [series][subplot]; for example, op.getValues()[1][PLOT_I] becomes
	 * the next point of Ib. The array must have at least three rows of at least four entries each.
	 * Calls must fall in distinct milliseconds, because TimeSeries.add rejects a period the series
	 * already holds.
	 */
	public void update(ST500OperateValue op) {

		Millisecond now = new Millisecond();
		for (int i = 0; i < datasets.length; i++)
			for (int n = 0; n < datasets[i].getSeriesCount(); n++) {
				datasets[i].getSeries(n).add(now, op.getValues()[n][i]);
			}
	}
}
