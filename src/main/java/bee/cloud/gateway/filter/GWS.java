/*
 * Hook that AuthTokenFilter calls with each exchange before any request validation.
 */
package bee.cloud.gateway.filter;

import org.springframework.web.server.ServerWebExchange;

/**
 * 网关在请求校验前对exchange进行处理
 */
public interface GWS {
    void go(ServerWebExchange exchange);
}
