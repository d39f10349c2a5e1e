package kd.fi.fa.business.reposimpl;

/**
 * 折旧批次间共享的对象池：一轮折旧创建一个，交给该轮的每个批次线程。
 * 调用方只创建并传递它，不从中取放对象。
 */
public class ObjectPool<T> {
}
