/*
 * Writes one info line per request with its method and raw path, for example "POST
 * /_bslink/_cipdata", and leaves the exchange unchanged.
 */
package bee.cloud.gateway.filter;

import bee.tool.Tool;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

/**
 * 校验前记录请求
 */
@Component
public class LogGWS implements GWS {
    @Override
    public void go(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        Tool.Log.info("{} {}", request.getMethodValue(), request.getPath().value());
    }
}
