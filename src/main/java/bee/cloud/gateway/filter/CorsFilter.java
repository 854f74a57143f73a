/*
 * Adds fixed CORS and P3P headers to every response and echoes the request Origin only when it
 * appears in the project.cors.origins setting, then continues the chain unchanged.
 */
package bee.cloud.gateway.filter;

import bee.cloud.config.BConfig;

import java.util.Arrays;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * cors跨域过滤器
 */
@Component
public class CorsFilter implements GlobalFilter {
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        HttpHeaders headers = response.getHeaders();
        headers.add("P3P", "CP='IDC DSP COR CURa ADMa  OUR IND PHY ONL COM STA'");
        headers.add("Access-Control-Allow-Methods", "POST, PUT, DELETE, GET, OPTIONS");
        headers.add("Access-Control-Allow-Headers", "Origin, Accept, content-type, x-requested-with");
        // With credentials allowed, browsers accept only a specific echoed origin rather than a
        // wildcard, which the check below supplies.
        headers.add("Access-Control-Allow-Credentials", "true");
        //仅回应配置 project.cors.origins 中的来源
        String origin = request.getHeaders().getOrigin();
        // The setting is split on commas with surrounding spaces removed, so 'a , b' allows a and
        // b; a missing setting allows no non-empty origin, and a request without Origin gets no
        // Allow-Origin header.
        if(origin != null && Arrays.asList(BConfig.asText("project.cors.origins", "").split("\\s*,\\s*")).contains(origin)){
            headers.add("Access-Control-Allow-Origin", origin);
        }
        return chain.filter(exchange);
    }
}
