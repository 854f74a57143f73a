/*
 * Represents one gateway request. It keeps the exchange, builds its RequestParam once at
 * construction, and reads request cookies by name.
 */
package bee.cloud.gateway.work;

import bee.cloud.core.db.RequestParam;

import lombok.Getter;

import org.springframework.http.HttpCookie;
import org.springframework.web.server.ServerWebExchange;

/**
 * 一次网关请求
 */
@Getter
public class Respond {
    private final ServerWebExchange serverWebExchange;
    private final RequestParam requestParam;

    public Respond(ServerWebExchange exchange){
        this.serverWebExchange = exchange;
        this.requestParam = new RequestParam(exchange);
    }

    public String getCookie(String name){
        // When several cookies share a name, only the first value is used. A missing cookie gives
        // null.
        HttpCookie cookie = serverWebExchange.getRequest().getCookies().getFirst(name);
        return cookie == null ? null : cookie.getValue();
    }
}
