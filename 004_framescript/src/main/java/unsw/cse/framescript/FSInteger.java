/*
 * Holds a FrameScript integer as a long and implements FSNumber's arithmetic and comparisons for
 * it. Integer operands give integer results; any other operand is cast to FSDouble and the work is
 * done in double precision.
 */
package unsw.cse.framescript;

public class FSInteger extends FSNumber {

    public long iVal;
    
    public FSInteger(long n) {
	iVal = n;
    }
    
    public long getInteger() {
	return iVal;
    }
    
    public double getValue() {
	return iVal;
    }

    public FSNumber negate() {
	return new FSInteger(- iVal);
    }

    public FSNumber add(FSNumber x) {
	if (x instanceof FSInteger) {
	    return new FSInteger(iVal + ((FSInteger)x).iVal);
	} else {
	    // Mixed integer and double addition always yields an FSDouble, even when the sum is whole,
	    // e.g. 2 + 1.5 gives 3.5 and 2 + 1.0 gives an FSDouble 3.0.
	    return new FSDouble(iVal + ((FSDouble)x).dVal);
	}
    }

    public FSNumber subtract(FSNumber x) {
	if (x instanceof FSInteger) {
	    return new FSInteger(iVal - ((FSInteger)x).iVal);
	} else {
	    return new FSDouble(iVal - ((FSDouble)x).dVal);
	}
    }

    public FSNumber multiply(FSNumber x) {
	if (x instanceof FSInteger) {
	    return new FSInteger(iVal * ((FSInteger)x).iVal);
	} else {
	    // Unlike add and subtract, a mixed product goes through getNumber, so 2 * 1.5 comes back
	    // as the FSInteger 3.
	    return FSNumber.getNumber(iVal * ((FSDouble)x).dVal);
	}
    }

    /**
     * Division is always done in double and then narrowed by getNumber, so 6 / 3 gives the
     * FSInteger 2 while 7 / 2 gives the FSDouble 3.5 rather than truncating.
     */
    public FSNumber divide(FSNumber x) throws FSException {
	if (x instanceof FSInteger) {
	    FSInteger n = (FSInteger)x;
	    if (n.iVal == 0) {
		// div0Error always throws, so a zero divisor never reaches the division below.
		div0Error();
	    }
	    return FSNumber.getNumber((double)iVal / n.iVal);
	} else {
	    FSDouble n = (FSDouble)x;
	    if (n.dVal == 0.0) {
		div0Error();
	    }
	    return FSNumber.getNumber(iVal / n.dVal);
	}
    }

    public FSNumber mod(FSNumber x) throws FSException {
	if (x instanceof FSInteger) {
	    FSInteger n = (FSInteger)x;
	    if (n.iVal == 0) {
		div0Error();
	    }
	    // Java's % keeps the sign of the dividend, e.g. -7 mod 2 gives -1.
	    return FSNumber.getNumber(iVal % n.iVal);
	} else {
	    throw new FSException("mod - 2nd argument must be an integer");
	}
    }

    public boolean lt(FSNumber x) {
	if (x instanceof FSInteger) {
	    return iVal < ((FSInteger)x).iVal;
	} else {
	    return iVal < ((FSDouble)x).dVal;
	}
    }

    public boolean le(FSNumber x) {
	if (x instanceof FSInteger) {
	    return iVal <= ((FSInteger)x).iVal;
	} else {
	    return iVal <= ((FSDouble)x).dVal;
	}
    }

    public boolean gt(FSNumber x) {
	if (x instanceof FSInteger) {
	    return iVal > ((FSInteger)x).iVal;
	} else {
	    return iVal > ((FSDouble)x).dVal;
	}
    }

    public boolean ge(FSNumber x) {
	if (x instanceof FSInteger) {
	    return iVal >= ((FSInteger)x).iVal;
	} else {
	    return iVal >= ((FSDouble)x).dVal;
	}
    }

    public boolean eq(FSNumber x) {
	if (x instanceof FSInteger) {
	    return iVal == ((FSInteger)x).iVal;
	} else {
	    return iVal == ((FSDouble)x).dVal;
	}
    }
    
    public String toString() {
	return iVal + "";
    }
}
