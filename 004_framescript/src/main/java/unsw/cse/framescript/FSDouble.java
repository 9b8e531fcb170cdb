/*
 * FSDouble holds a double and implements the FSNumber arithmetic and comparisons for it. Each
 * operation checks whether the other operand is an FSInteger, reading its iVal, and otherwise
 * casts it to FSDouble. Arithmetic results are built by FSNumber.getNumber rather than by
 * constructing an FSDouble directly.
 */
package unsw.cse.framescript;

public class FSDouble extends FSNumber {
    double dVal;

    public FSDouble(double d) {
        dVal = d;
    }

    public double getValue() {
        return dVal;
    }

    public FSNumber negate() {
        return new FSDouble(-dVal);
    }

    /**
     * The integer operand is widened to double before adding. For example, 1.5 plus integer 2
     * gives 3.5, which is then handed to getNumber.
     */
    public FSNumber add(FSNumber n) {
        if (n instanceof FSInteger)
            return FSNumber.getNumber(dVal + ((FSInteger)n).iVal);
        else
            return FSNumber.getNumber(dVal + ((FSDouble)n).dVal);
    }

    public FSNumber subtract(FSNumber n) {
        if (n instanceof FSInteger)
            return FSNumber.getNumber(dVal - ((FSInteger)n).iVal);
        else
            return FSNumber.getNumber(dVal - ((FSDouble)n).dVal);
    }

    public FSNumber multiply(FSNumber n) {
        if (n instanceof FSInteger)
            return FSNumber.getNumber(dVal * ((FSInteger)n).iVal);
        else
            return FSNumber.getNumber(dVal * ((FSDouble)n).dVal);
    }


    public FSNumber divide(FSNumber n) throws FSException {
        if (n instanceof FSInteger) {
            FSInteger i = (FSInteger)n;
            // A zero divisor is passed to div0Error before any division is attempted.
            if (i.iVal == 0) div0Error();
            return FSNumber.getNumber(dVal / i.iVal);
        }
        else {
            FSDouble d = (FSDouble)n;
            // Both 0.0 and -0.0 compare equal to 0, so either one reaches div0Error.
            if (d.dVal == 0) div0Error();
            return FSNumber.getNumber(dVal / d.dVal);
        }
    }

    /**
     * A double left operand is rejected whatever n is, so mod only works when the left operand is
     * an integer.
     */
    public FSNumber mod(FSNumber n) throws FSException {
        throw new FSException("mod - 1st argument should be an integer");
    }

    public boolean lt(FSNumber n) {
        if (n instanceof FSInteger)
            return dVal < ((FSInteger)n).iVal;
        else
            return dVal < ((FSDouble)n).dVal;
    }

    public boolean le(FSNumber n) {
        if (n instanceof FSInteger)
            return dVal <= ((FSInteger)n).iVal;
        else
            return dVal <= ((FSDouble)n).dVal;
    }

    public boolean gt(FSNumber n) {
        if (n instanceof FSInteger)
            return dVal > ((FSInteger)n).iVal;
        else
            return dVal > ((FSDouble)n).dVal;
    }

    public boolean ge(FSNumber n) {
        if (n instanceof FSInteger)
            return dVal >= ((FSInteger)n).iVal;
        else
            return dVal >= ((FSDouble)n).dVal;
    }

    /**
     * Equality is exact, so values that differ only by rounding, such as 0.30000000000000004 and
     * 0.3, are not eq.
     */
    public boolean eq(FSNumber n) {
        if (n instanceof FSInteger)
            return dVal == ((FSInteger)n).iVal;
        else
            return dVal == ((FSDouble)n).dVal;
    }

    /**
     * String concatenation uses Double.toString, so 2.0 prints as "2.0".
     */
    public String toString() {
        return "" + dVal;
    }
};
