/*
 * Presents four stacked subplots, each with three series, over one shared time axis inside a
 * dialog styled light blue on black, and feeds them random data. The constructor builds, for each
 * subplot index, a three-series dataset, a styled range axis and a renderer coloured by render,
 * then joins them under a combined plot that scrolls over the last minute. A one-second Swing
 * timer created in the constructor drives actionPerformed, which appends one point to every series
 * at the same millisecond.
 */
package st500.gui.plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Timer;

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
import org.jfree.ui.RefineryUtilities;

import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.utils.Colors;

public class OperatePlot extends OfficeDialog implements ActionListener {

	private static final Font font = new Font("Dialog", Font.PLAIN, 11);
	private static final Paint FG = Colors.clLightSkyBlue;
	private static final Paint BG = Color.black;

	/**
	 * Subplot indexes from top to bottom. PLOT_NUM sizes datasets and lastValue, and every index
	 * below it needs its own case in the constructor's switch, since the default skips the index
	 * and leaves its dataset null.
	 */
	private static final int PLOT_U = 0;
	private static final int PLOT_I = 1;
	private static final int PLOT_P = 2;
	private static final int PLOT_Q = 3;
	private static final int PLOT_NUM = 4;

	private final TimeSeriesCollection datasets[];
	/**
	 * One running value per subplot, not per series, seeded with 100.0.
	 */
	private final double lastValue[];
	/**
	 * Colours for series 0, 1 and 2 of each subplot, so the phase added first is green and the
	 * last is red; render cannot colour more series than this array holds.
	 */
	private final static Color color[] = {Color.green, Color.yellow, Color.red};

	public OperatePlot(Frame parent, String title) {
		super(parent, title, true);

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
			// The null domain axis leaves the combined plot's shared time axis in charge of this
			// subplot.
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
		// With the legend hidden, series are told apart only by the colours render assigns in
		// insertion order: a green, b yellow, c red.
		chart.getLegend().setVisible(false);
		chart.getTitle().setPaint(FG);

		final ValueAxis axis = plot.getDomainAxis();
		axis.setAutoRange(true);
		// Shows a sliding 60000 ms window, which is about sixty ticks of the one-second timer.
		axis.setFixedAutoRange(60000.0);
		axis.setAxisLinePaint(FG);
		axis.setLabelPaint(FG);
		axis.setLabelFont(font);
		axis.setTickMarkPaint(FG);
		axis.setTickLabelFont(font);
		axis.setTickLabelPaint(FG);

		final OfficePanel content = new OfficePanel(new BorderLayout());
		final ChartPanel chartPanel = new ChartPanel(chart);
		content.add(chartPanel);
		chartPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		setContentPane(content);

		// The timer starts during construction, so events arrive on the event dispatch thread
		// every second even before the dialog is shown. It stops when the dialog is closed or
		// disposed, and starts again when it is shown again.
		Timer tm = new Timer(1000, this);
		tm.setActionCommand("ADD_ALL");
		tm.start();
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				tm.start();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				tm.stop();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				tm.stop();
			}
		});
	}

	/**
	 * Styles the first num series of rnd with filled 4 by 4 squares centred on each point, since
	 * the rectangle starts at -2,-2; num must not exceed the length of color.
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

	@Override
	public void actionPerformed(ActionEvent e) {

		Millisecond now = new Millisecond();
		for (int i = 0; i < datasets.length; i++)
			for (int n = 0; n < datasets[i].getSeriesCount(); n++) {
				// The subplot's shared value is stepped once per series, so the phases chain: from
				// 100 with factors 1.05, 0.95 and 1.0, Ua gets 105, Ub gets 99.75 and Uc gets
				// 99.75, and the next tick starts from 99.75.
				lastValue[i] = lastValue[i] * (0.9 + 0.2 * Math.random());
				datasets[i].getSeries(n).add(now, lastValue[i]);
			}
	}

    public static void main(String[] args) {

        // A null parent is passed; the constructor has already started the timer, so only showing
        // the dialog remains.
        OperatePlot demo = new OperatePlot(null, "SN: ST5002000001-18");
        demo.pack();
        RefineryUtilities.centerFrameOnScreen(demo);
        demo.setVisible(true);
    }
}
