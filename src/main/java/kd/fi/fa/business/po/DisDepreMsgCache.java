/*
 * Mutable holder for data shared by every message of one split depreciation run. Fields start as
 * null and false and are filled through setters by whoever builds the run.
 */
package kd.fi.fa.business.po;

import java.util.Set;

/**
 * 同一次分批折旧的所有消息共用的数据：未录入当期工作量的工作量法实物卡片，
 * 是否启用消息队列分批折旧，以及发起方是否持有账簿锁（持有时由消费方在最后释放）。
 */
public class DisDepreMsgCache {
    /**
     * Null until set; readers get the same Set instance that was passed in.
     */
    private Set<Long> noEnterWkRealSet;
    private boolean enabledisdepre;
    private boolean needLock;

    public Set<Long> getNoEnterWkRealSet() {
        return noEnterWkRealSet;
    }

    public void setNoEnterWkRealSet(Set<Long> noEnterWkRealSet) {
        this.noEnterWkRealSet = noEnterWkRealSet;
    }

    public boolean isEnabledisdepre() {
        return enabledisdepre;
    }

    public void setEnabledisdepre(boolean enabledisdepre) {
        this.enabledisdepre = enabledisdepre;
    }

    public boolean isNeedLock() {
        return needLock;
    }

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }
}
