/*
 * Declares one boolean check that gateway filters apply to a Respond object.
 */
package bee.cloud.gateway.filter;

import bee.cloud.gateway.work.Respond;

/**
 * 有Web端请求进来处理器
 * 相当于网关级的过滤器
 */
public interface GWFilter {
    boolean check(Respond respond);
}
