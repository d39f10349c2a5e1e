/*
 * Status codes stored as strings: DOING is 1, SUCCESS is 2 and FAIL is 3. getValue returns the
 * stored code.
 */
package kd.fi.fa.business.depretask;

/**
 * 折旧进度缓存中的折旧状态（见 DailyDepreImpl.getAmounts）。
 */
public enum DepreStatusEnum {
    DOING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String value;

    DepreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
