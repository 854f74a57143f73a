/*
 * Wraps a WebFlux request for the checks. Path, method, headers and token are read live from the
 * request. The target application name is taken once, at construction, from the host of the
 * matched gateway route's URI.
 */
package bee.cloud.core.db;

import java.net.URI;

import lombok.Data;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

/**
 * 请求参数：服务内路径、方法、头部与token
 */
public class RequestParam {
    public final Header header = new Header();
    private final ServerHttpRequest request;

    public RequestParam(ServerWebExchange exchange){
        this.request = exchange.getRequest();
        // When no route is stored on the exchange, applicationName stays null.
        Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        if(route != null){
            URI uri = route.getUri();
            header.setApplicationName(uri.getHost());
        }
    }

    public String getUri(){
        return request.getPath().value();
    }

    public String getMethod(){
        return request.getMethodValue();
    }

    public String getHeader(String name){
        // Only the first value of a repeated header is returned, and a missing header gives null.
        return request.getHeaders().getFirst(name);
    }

    public String getToken(){
        // The token header wins, and the token query parameter is only the fallback. When neither
        // is present the result is null.
        String token = getHeader("token");
        return token != null ? token : request.getQueryParams().getFirst("token");
    }

    @Data
    public static class Header {
        private String applicationName;
    }
}
