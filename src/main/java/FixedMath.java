/**
 * Routines for fixed point numbers stored in longs with 24 fractional bits,
 * including conversion, parsing, formatting, multiplication, division,
 * square root, sine and cosine.
 */
public abstract class FixedMath
{
	/**
	 * With 24 fraction bits ONE is 16777216, and integer parts must fit in the remaining 39 bits.
	 */
	private static int fracBits = 24;
	/**
	 * toString prints and parse reads exactly this many fraction digits, so SCALE must stay 10 to
	 * this power.
	 */
	private static int decimalDigits = 8;
	private static long ONE = 1<<fracBits;
	private static long FRAC_MASK = ONE-1;
	private static long SCALE = 100000000L;
	private static long ZERO = 0;
	private static long PI_FIXED = 52707178;
	private static long sinCoefficients[] = new long[5];
	public static long PI = PI_FIXED;
	
	static
    {
        sinCoefficients[0] = ONE;
        sinCoefficients[1] = 45605201;
        sinCoefficients[2] = 123967790;
        sinCoefficients[3] = 336979391;
        sinCoefficients[4] = 916004956;
    }
    
	/*
     *rounds this FixedPoint Number to the nearest integer
     */
	
	public static long toInt(long value)
	{
		// Rounds half away from zero by working on the magnitude; e.g. 2.5 (41943040) plus one
		// half is 50331648, shifted to 3, and -2.5 gives -3.
		if (value < ZERO)
		{
			return -(addHalf(-value, 0) >> fracBits);
		}
		return addHalf(value, 0) >> fracBits;
	}
	
	/*
     *converts a int to fixed point number
     */
	public static long fromInt(long value)
	{
		// Example: 3 becomes 50331648; magnitudes beyond 2^39 lose their high bits.
		return value << fracBits;	
	}
	
	/*
     *converts a string representation to FixedPoint
     */
	public static long parse(String text)
	{
		int pos = 0;
		// Empty text throws StringIndexOutOfBoundsException here; a leading minus is skipped and
		// reapplied at the end.
		if (text.charAt(pos) == '-')
		{
			pos ++;
		}

		// intDigits holds the fraction digits; the "-1" default makes the +1 below yield zero when
		// there is no point.
		String intDigits = "-1";
		int decimal;
		if ((decimal = text.indexOf('.')) >= 0)
		{
			// The fraction is padded with zeros or cut to eight digits; e.g. ".5" becomes
			// 50000000.
			intDigits = text.substring(decimal + 1, text.length());

			while (intDigits.length() < decimalDigits)
			{
				intDigits = new StringBuffer().append(intDigits).append("0").toString();
			}

			if (intDigits.length() > decimalDigits)
			{
				intDigits = intDigits.substring(0, decimalDigits);
			}
		}
		else
		{
			decimal = text.length();
		}

		// An empty integer part, as in ".5" or "-.5", counts as zero.
		long intPart = pos == decimal ? ZERO : Long.parseLong(text.substring(pos, decimal));
		// The added one nudges the truncating division upward; e.g. "2.5" gives (50000001 << 24) /
		// 10^8 = 8388608, so the result is 41943040.
		long sign = Long.parseLong(intDigits) + 1;

		long result = (intPart << fracBits) + ((sign << fracBits) / SCALE);

		if (pos == 1)
		{
			result = -result;
		}

		return result;
	}
	
	/*
     *converts FixedPoint number to a string
     */
	public static String toString(long value)
	{
		boolean neg = false;
		if (value < ZERO)
		{
			neg = true;
			value = -value;
		}

		long intPart = value >> fracBits;
		// The fraction is scaled to eight decimal digits, truncated and left-padded; e.g. 1.5
		// prints as "1.50000000".
		long fracPart = (SCALE * (value & FRAC_MASK)) >> fracBits;
		String fracStr = Long.toString(fracPart);

		while (fracStr.length() < decimalDigits)
		{
			fracStr = new StringBuffer().append("0").append(fracStr).toString();
		}

		return new StringBuffer().append((neg ? "-" : "")).append(Long.toString(intPart)).append(".").append(fracStr).toString();
	}
	
	private static long max(long a, long b)
	{
		return (a < b ? b : a);
	}
	
	/*
     * adds one half, away from zero, for rounding
     */
	private static long addHalf(long num, int sign)
	{
		long half = (long)(5) << fracBits;
		// The divisor has no fraction bits, so divide returns (5 << 24) / 10 = 8388608, exactly
		// one half.
		half = divide(half, (long)(10) << fracBits);

		if (num < ZERO) half = -half;

		return num + half;
	}

	/**
     * Multiplies two FiexdPoint numbers, and return the resulting number.
     */
	public static long multiply(long a, long b)
	{
		boolean neg = false;
		int shift = fracBits;
		long fracA = FRAC_MASK;

		// When either factor has no fraction bits, integer times fixed is exact and skips the
		// split below.
		if ((a & fracA) == ZERO)
		{
			return (a >> shift) * b;
		}
		else if ((b & fracA) == ZERO)
		{
			return a * (b >> shift);
		}
		else if (a < ZERO && b > ZERO || a > ZERO && b < ZERO)
		{
			neg = true;
		}

		if (a < ZERO) a = -a;
		if (b < ZERO) b = -b;

		// Operands at or above 2^(63-shift) are halved together, dropping low bits, until the
		// pieces fit a long; each halving lowers shift and the result is shifted left by that
		// count afterward.
		while (max(a, b) >= (1L << (63 - shift)))
		{
			a >>= 1;
			b >>= 1;
			fracA >>= 1;
			shift--;
		}

		// Break into pieces for proper rounding.
		long result = ((a >> shift) * (b >> shift)) << shift;
		result += (((a & fracA) * (b & fracA)) >> shift);
		result += (((a & ~fracA) * (b & fracA)) >> shift);
		result += (((a & fracA) * (b & ~fracA)) >> shift);
        result = (result << (fracBits - shift));
			
		// A negative magnitude here means the product overflowed a long.
		if (result < ZERO)
		{
			throw new ArithmeticException("Overflow");
		}

		return neg ? -result : result;
	}


	/*
     * Divides two FixedPoint numbers, and returns the resulting number.
     */
	public static long divide(long b, long a)
	{
		// Computes b / a: the first argument is the dividend.
		boolean neg = false;
		int shift = fracBits;

		if (a == ONE)
		{
			return b;
		}
		// Any integer divisor, zero included, takes plain long division, so a zero divisor throws
		// ArithmeticException.
		if ((a & FRAC_MASK) == ZERO)
		{
			return b / (a >> shift);
		}
		if (b < ZERO && a > ZERO || b > ZERO && a < ZERO)
		{
			neg = true;
		}

		if (b < ZERO) b = -b;
		if (a < ZERO) a = -a;

		while (max(b, a) >= (1L << (63 - shift)))
		{
			b >>= 1;
			a >>= 1;
			shift--;
		}

		// Example divide(3.0, 1.5): (50331648 << 24) / 25165824 = 33554432, which is 2.0.
		long result = (b << shift) / a;
		result = result << (fracBits - shift);

		return neg ? -result : result;
	}

	/*
     *calculates the sqrt if FixedPoint number
     */
	public static long sqrt(long value)
	{
		int fp = fracBits;
		long b = value;

		if (b < ZERO)
		{
			throw new ArithmeticException("Bad Input");
		}
		else if (b == ZERO)
		{
			return ZERO;
		}

		// Newton's iteration from (value + 1) / 2 for 24 rounds of b = (b + value / b) / 2; e.g.
		// sqrt(4.0) goes 2.5, 2.05 and then converges on 2.0.
		b += ONE;
		b >>= 1;

		for (int i = 0; i < fp; i++)
		{
			b = b + (divide(value, b));
			b >>= 1;
		}

		if (b < ZERO)
		{
			throw new ArithmeticException("Overflow");
		}

		return b;
	}
	
	/*
     *sin function in FixedPoint
     */
	public static long sin(long angle)
	{
		// The input is in radians; multiplying by 180/PI gives degrees, which are reduced into [0,
		// 360).
		long deg = divide(FixedMath.fromInt(180), PI);
		angle = multiply(angle, deg);
		angle = angle % FixedMath.fromInt(360);

		if (angle < ZERO)
		{
			angle = FixedMath.fromInt(360) + angle;
		}
		
		long tmp_0 = angle;

		// Folds into [-90, 90]: [90, 270) maps to 180 minus the angle and [270, 360) to the angle
		// minus 360; e.g. 200 becomes -20 and 300 becomes -60.
		if (angle >= FixedMath.fromInt(90)  && angle < FixedMath.fromInt(270) )
		{
			angle = FixedMath.fromInt(180) - angle;
		}

		if (tmp_0  >= FixedMath.fromInt(270)  && tmp_0  < FixedMath.fromInt(360) )
		{
			angle = -(FixedMath.fromInt(360)  - tmp_0);
		}
				
		// v runs from -1 to 1 and the odd polynomial is evaluated in v squared; at v = 1 the
		// constants sum to 16777200, just under ONE.
		long v = FixedMath.divide(angle, FixedMath.fromInt(90));
		
		long vsqr = multiply(v, v);
		
		long total = multiply(-73190L, vsqr) + 1333581L;
		total = multiply(total, vsqr) - 10836755L;
		total = multiply(total, vsqr) + 26353564L;
		
		total = multiply(total, v);

		return total;
	}
	
	/*
     *cos function in FixedPoint
     */
	public static long cos(long angle)
	{
		// PI / 2 halves the raw long, so it is off by at most one unit in the last fraction bit.
		return sin((PI / 2) - angle);
	}

}
