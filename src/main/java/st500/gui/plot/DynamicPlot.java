/*
 * Shows four time series as stacked subplots that share one time axis in a top-level frame, and
 * grows them with random data. The constructor builds one dataset, range axis and subplot per
 * series, then joins the subplots under a combined plot whose domain axis scrolls over the last
 * minute. main shows the frame and starts a one-second Swing timer. Each tick reaches
 * actionPerformed, which extends every series by one multiplicative random step from its last
 * value, all stamped with the same millisecond.
 */
package st500.gui.plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

import st.office.gui.OfficePanel;

public class DynamicPlot extends ApplicationFrame implements ActionListener {

	/**
	 * Array order fixes subplot order from top to bottom and picks the range-axis label in the
	 * constructor's switch, where index 3 falls to the default.
	 */
	private final TimeSeries series[] = {
			new TimeSeries("\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435, \u0412"),
			new TimeSeries("\u0422\u043e\u043a, \u0410"),
			new TimeSeries("\u0410\u043a\u0442\u0438\u0432\u043d\u0430\u044f \u043c\u043e\u0449\u043d\u043e\u0441\u0442\u044c, \u0412\u0442"),
			new TimeSeries("\u0420\u0435\u0430\u043a\u0442\u0438\u0432\u043d\u0430\u044f \u043c\u043e\u0449\u043d\u043e\u0441\u0442\u044c, \u0432\u0430\u0440")
	};
	private final TimeSeriesCollection datasets[];
	/**
	 * Current value of each series, seeded with 100.0 and carried from one tick to the next.
	 */
	private final double lastValue[];

	public DynamicPlot(String title) {
		super(title);

		CombinedDomainXYPlot plot = new CombinedDomainXYPlot(new DateAxis("\u0412\u0440\u0435\u043c\u044f"));
		datasets = new TimeSeriesCollection[series.length];
		lastValue = new double[series.length];

		for (int i = 0; i < series.length; i++) {
			lastValue[i] = 100.0;
			datasets[i] = new TimeSeriesCollection(series[i]);

			NumberAxis rangeAxis;
			switch (i) {
				case 0: rangeAxis = new NumberAxis("B"); break;
				case 1: rangeAxis = new NumberAxis("A"); break;
				case 2: rangeAxis = new NumberAxis("\u0412\u0442"); break;
				default: rangeAxis = new NumberAxis("\u0432\u0430\u0440");
			}

			// Values wander near 100, so the axis fits the data instead of stretching down to
			// zero.
			rangeAxis.setAutoRangeIncludesZero(false);

			// The domain axis is null because the combined plot supplies the shared time axis to
			// every subplot.
			XYPlot subplot = new XYPlot(datasets[i], null, rangeAxis, new StandardXYItemRenderer());
			subplot.setBackgroundPaint(Color.white);

			subplot.setDomainGridlinePaint(Color.lightGray);

			subplot.setRangeGridlinePaint(Color.lightGray);
			plot.add(subplot);
		}

		final JFreeChart chart = new JFreeChart(title, plot);
		chart.setBorderPaint(Color.black);
		chart.setBorderVisible(true);
		chart.setBackgroundPaint(Color.white);

		plot.setBackgroundPaint(Color.lightGray);

		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);

		final ValueAxis axis = plot.getDomainAxis();
		axis.setAutoRange(true);
		axis.setFixedAutoRange(60000.0);  // 60 seconds

		final OfficePanel content = new OfficePanel(new BorderLayout());
		final ChartPanel chartPanel = new ChartPanel(chart);
		content.add(chartPanel);
		chartPanel.setPreferredSize(new Dimension(600, 470));
		chartPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setContentPane(content);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("ADD_ALL")) {

			Millisecond now = new Millisecond();
			for (int i = 0; i < series.length; i++) {
				// Each tick multiplies by a factor in [0.9, 1.1), so the value stays positive; for
				// example, 100 with a random draw of 0.75 gives 100 * 1.05 = 105.
				lastValue[i] = lastValue[i] * (0.9 + 0.2 * Math.random());
				series[i].add(now, lastValue[i]);
			}
		}
	}

    public static void main(String[] args) {

        DynamicPlot demo = new DynamicPlot("SN: ST5002000001-18");
        demo.pack();
        RefineryUtilities.centerFrameOnScreen(demo);
        demo.setVisible(true);

		// The Swing timer fires on the event dispatch thread, so the series change on the same
		// thread that repaints the chart; the command set next is the one actionPerformed checks
		// for.
		Timer tm = new Timer(1000, demo);
		tm.setActionCommand("ADD_ALL");
		tm.start();
    }
}
