/*
 * Turns any error reaching the gateway's web handling into a JSON body with code, status and
 * message, ahead of other WebExceptionHandlers because of its highest precedence. handle derives a
 * status and message, converts the error into a BeeException, and passes it to response, which
 * builds the map and writes it through ResponseUtils. Sentinel flow-control or circuit-breaker
 * errors first go through the registered block handler. An error on an already committed response
 * is re-emitted untouched.
 */
package bee.cloud.gateway.exception;

import bee.cloud.gateway.utils.ResponseUtils;
import bee.tool.Tool;
import bee.tool.err.BeeCode;
import bee.tool.err.BeeException;

import com.alibaba.csp.sentinel.adapter.gateway.sc.callback.GatewayCallbackManager;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Mono;

/**
 * 网关异常处理,最优先执行
 */
@Primary
@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class ExceptionHandler implements WebExceptionHandler {

    /**
     * http响应结果集
     * @param response
     * @param ex
     * @return
     */
    private Mono<Void> response(ServerHttpResponse response, Throwable ex){
        Map<String,Object> map = new HashMap<>();
        if(ex instanceof BeeException){
            BeeException be = (BeeException)ex;
            map.put("code", be.getCode());
            // Statuses of 1000 or more are replaced by 300 in the body, e.g. 1001 becomes 300
            // while 501 stays 501.
            map.put("status", be.getStatus()>=1000?300:be.getStatus());
            map.put("message", be.getMessage());
        }else{
            map.put("code", 300);
            map.put("status", 300);
            map.put("message", ex.getMessage());
        }
        return ResponseUtils.response(response, Tool.Json.toString(map));
    }

    /**
     * 当熔断限流后，执行此方法
     * @param exchange
     * @param throwable
     * @return
     */
    private Mono<ServerResponse> handleBlockedRequest(ServerWebExchange exchange, Throwable throwable) {
        // Delegates to whatever block handler is registered with Sentinel's
        // GatewayCallbackManager; handle uses only its completion, not the ServerResponse it
        // produces, and writes its own body afterwards.
        return GatewayCallbackManager.getBlockHandler().handleRequest(exchange, throwable);
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        ServerHttpResponse response = exchange.getResponse();
        Tool.Log.error(ex.getMessage());
        // The default status 300 applies to every error that is not a ResponseStatusException.
        Integer status = 300;
        String message = ex.getMessage();

        //如果响应已提交，跳过
        if(response.isCommitted()){
            // Headers and body can no longer be changed, so the error is passed on instead of
            // written.
            return Mono.error(ex);
        }

        //状态异常处理，如404
        if(ex instanceof ResponseStatusException){
            // A ResponseStatusException such as a 404 keeps its own status and gets the BeeCode
            // message for that status and the request path.
            status = ((ResponseStatusException) ex).getRawStatusCode();
            String path = exchange.getRequest().getPath().value();
            message = BeeCode.getMessage(status, path);
        }

        if(ex instanceof BeeException){
            return response(response, ex);
        }else if(BlockException.isBlockException(ex)){
            //流控或熔断类异常
            Integer finalStatus = status;
            return handleBlockedRequest(exchange, ex)
                    .flatMap(resp -> response(response
                            , new BeeException(200007).setStatus(finalStatus)
                    ));
        }else{
            //其它类型异常回复
            return response(response, new BeeException(message).setStatus(status));
        }
    }
}
