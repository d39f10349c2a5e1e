/*
 * Stand-in for the platform's "empty value" filter operand. The module only tests a filter value for
 * this type; nothing here makes one.
 */
package kd.bos.orm.query;

public class QEmptyValue {
}
