/*
 * Splits three phase phasors, given as magnitudes and angles in degrees, into zero, positive and
 * negative sequence components. The constructor computes all six fields once, and the getters and
 * toString only read them. main prints several sample cases.
 */
package st500.utils;

public class Sequence {

	private static final double SQRT3 = Math.sqrt(3);

	private final double v0;
	private final double v1;
	private final double v2;

	private final double f0;
	private final double f1;
	private final double f2;

	@Override
	public String toString() {
		return String.format("Sequence: V1=%.2f (ф1=%.2f), V2=%.2f (ф2=%.2f), V0=%.2f (ф0=%.2f)", v1, f1, v2, f2, v0, f0);
	}

	public double getV0() {
		return v0;
	}

	public double getV1() {
		return v1;
	}

	public double getV2() {
		return v2;
	}

	public double getF0() {
		return f0;
	}

	public double getF1() {
		return f1;
	}

	public double getF2() {
		return f2;
	}

	/**
	 * value and angle must each hold at least three entries, for phases a, b and c in that order.
	 * Angles are in degrees. u0 = (ua+ub+uc)/3, u1 = (ua + a·ub + a²·uc)/3 and u2 = (ua + a²·ub +
	 * a·uc)/3, where a is A120. For example, 220 at 0, -120 and 120 degrees turns into three 220
	 * terms at 0 degrees for u1, so v1=220, while the u2 and u0 terms cancel to 0.
	 */
	public Sequence(double[] value, double[] angle) {

		// Symmetrical components: zero (u0), positive (u1) and negative (u2) sequence
		Complex A120 = new Complex(-0.5, SQRT3 / 2.0);
		Complex A240 = new Complex(-0.5, -SQRT3 / 2.0);

		Complex ua = getComplex(value[0], angle[0]);
		Complex ub = getComplex(value[1], angle[1]);
		Complex uc = getComplex(value[2], angle[2]);
		Complex ut, u0, u1, u2;

		u0 = Complex.add(ua, ub);
		u0 = Complex.add(u0, uc);
		u0 = Complex.scale(u0, 1 / 3.0);

		u1 = Complex.multiply(A240, uc);
		ut = Complex.multiply(A120, ub);
		u1 = Complex.add(u1, ut);
		u1 = Complex.add(u1, ua);
		u1 = Complex.scale(u1, 1 / 3.0);

		u2 = Complex.multiply(A120, uc);
		ut = Complex.multiply(A240, ub);
		u2 = Complex.add(u2, ut);
		u2 = Complex.add(u2, ua);
		u2 = Complex.scale(u2, 1 / 3.0);

		// Each field stores what getVector and getAngle return for the matching component.
		v1 = u1.getVector();
		v2 = u2.getVector();
		v0 = u0.getVector();

		f1 = u1.getAngle();
		f2 = u2.getAngle();
		f0 = u0.getAngle();
	}

	/**
	 * Converts polar form to rectangular form: 220 at 90 degrees gives roughly (0, 220).
	 */
	private static Complex getComplex(double magnitude, double deg) {
		return new Complex(magnitude * Math.cos(Math.toRadians(deg)), magnitude * Math.sin(Math.toRadians(deg)));
	}

	public static void main(String... args) {
		System.out.println(new Sequence(new double[] { 1, 2, 3 }, new double[] { 0, -140, 120 }));
		System.out.println(new Sequence(new double[] { 220.0, 220.0, 220 }, new double[] { 0, -120, 120 }));
		System.out.println(new Sequence(new double[] { 220.0, 220.0, 220 }, new double[] { 0, -100, 120 }));
		System.out.println(new Sequence(new double[] { 220.0, 220.0, 220 }, new double[] { 0, -100, 80 }));
		System.out.println(new Sequence(new double[] { 220.0, 0, 220 }, new double[] { 0, -120, 120 }));
	}
}
