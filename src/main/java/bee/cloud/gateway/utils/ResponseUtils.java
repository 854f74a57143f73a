/*
 * Sends a JSON string as the whole response body, encoded as UTF-8.
 */
package bee.cloud.gateway.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

public class ResponseUtils {
    public static Mono<Void> response(ServerHttpResponse response, String json){
        // The content type is set before writeWith because headers are committed once the body
        // starts.
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        DataBuffer buffer = response.bufferFactory().wrap(json.getBytes(StandardCharsets.UTF_8));
        return response.writeWith(Mono.just(buffer));
    }
}
