/*
 * Stand-in for the platform's "empty value" filter operand: with "=" (or "is null") a filter on it
 * matches null, '' and 0 (the empty value of the column's type); with "!=" it matches the others.
 */
package kd.bos.orm.query;

public class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "''";
    }
}
