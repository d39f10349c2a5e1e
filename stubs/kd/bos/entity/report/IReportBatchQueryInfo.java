/*
 * Stand-in for the platform's report batch settings: how many batch rows the host fetches per call.
 */
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {
    void setCountPerBatch(int countPerBatch);
}
