/*
 * Returns the current request user's id, taken from RequestContext.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文的取值
 */
public class ContextUtil {
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
