/*
 * Immutable complex number. The static methods return new objects, and the magnitude and angle are
 * derived on demand.
 */
package st500.utils;

/**
 * Complex number for the phasor arithmetic of Sequence.
 */
public class Complex {

	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public static Complex add(Complex a, Complex b) {
		return new Complex(a.re + b.re, a.im + b.im);
	}

	public static Complex multiply(Complex a, Complex b) {
		// Example: (1 + 2i) · (3 + 4i) = (3 − 8) + (4 + 6)i = −5 + 10i.
		return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
	}

	public static Complex scale(Complex a, double k) {
		return new Complex(a.re * k, a.im * k);
	}

	/**
	 * Magnitude.
	 */
	public double getVector() {
		return Math.hypot(re, im);
	}

	/**
	 * Argument in degrees, from -180 to 180.
	 */
	public double getAngle() {
		// atan2 gives the quadrant, so (0, 1) gives 90 and (−1, 0) gives 180.
		return Math.toDegrees(Math.atan2(im, re));
	}
}
