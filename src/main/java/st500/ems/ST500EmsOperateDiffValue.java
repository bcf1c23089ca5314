/*
 * Gathers statistics for one link from its successive poll rows: a running sum, a minimum and a
 * maximum for each value. It returns them as three rows shaped like a poll row, for the average,
 * minimum and maximum.
 */
package st500.ems;

/**
 * The spread of the readings of one link over its polls: for each value its average, minimum and
 * maximum. Failed polls are not counted.
 */
public class ST500EmsOperateDiffValue {

	private int updatesCount;
	private final double[] sum = new double[ST500EmsOperateValue.VALUES];
	private final float[] min = new float[ST500EmsOperateValue.VALUES];
	private final float[] max = new float[ST500EmsOperateValue.VALUES];

	public void clear() {
		updatesCount = 0;
		// min and max need no reset: with updatesCount at 0, the next recalculate overwrites them.
		java.util.Arrays.fill(sum, 0);
	}

	public int getUpdatesCount() {
		return updatesCount;
	}

	public void recalculate(ST500EmsOperateValue v) {
		// Failed polls carry no readings and are not counted.
		if (v.isEmpty())
			return;
		for (int i = 0; i < sum.length; i++) {
			float x = v.values[i];
			sum[i] += x;
			min[i] = updatesCount == 0 ? x : Math.min(min[i], x);
			max[i] = updatesCount == 0 ? x : Math.max(max[i], x);
		}
		updatesCount++;
	}

	public ST500EmsOperateValue getAvg() {
		float[] avg = null;
		if (updatesCount > 0) {
			avg = new float[sum.length];
			for (int i = 0; i < sum.length; i++)
				avg[i] = (float) (sum[i] / updatesCount);
		}
		// With no counted polls the values are null, so the row shows empty cells.
		return new ST500EmsOperateValue("Среднее", "", avg);
	}

	public ST500EmsOperateValue getMin() {
		return new ST500EmsOperateValue("Минимум", "", updatesCount > 0 ? min.clone() : null);
	}

	public ST500EmsOperateValue getMax() {
		return new ST500EmsOperateValue("Максимум", "", updatesCount > 0 ? max.clone() : null);
	}
}
