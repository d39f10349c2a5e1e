/*
 * Stand-in for the platform's bill-link row id: the id of a linked bill.
 */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;

    public BFRowId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
