/*
 * Validates each request before routing and turns upstream error responses into exceptions. It
 * wraps the response in a decorator, lets the GWS hook adjust the exchange, then builds a Respond
 * and applies checks in order: developer API login, free or developer-only path prefixes,
 * ac.valid(), websocket token, ws/wss scheme rewrite, the optional GWFilter bypass, signature
 * check and finally token and permission check. Failures are thrown as a BeeException carrying
 * code and status, or written directly for the websocket and login-page cases; requests that pass
 * continue down the chain.
 */
package bee.cloud.gateway.filter;

import bee.cloud.auth.Auth;
import bee.cloud.config.BConfig;
import bee.cloud.config.BSystem;
import bee.cloud.core.AC;
import bee.cloud.core.DevUser;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.RequestParam;
import bee.cloud.gateway.config.SignConfig;
import bee.cloud.gateway.config.TokenConfig;
import bee.cloud.gateway.controller.ServicesController;
import bee.cloud.gateway.work.Respond;
import bee.cloud.service.core.util.TokenUtil;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.WebsocketRoutingFilter;
import org.springframework.cloud.gateway.filter.headers.HttpHeadersFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.socket.client.WebSocketClient;
import org.springframework.web.reactive.socket.server.WebSocketService;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * token校验过滤器，即请求的合法性过滤
 * 必须要有@Component注解
 */
@Order(-200)   //越小级别越高
@Component       //一旦设置了这个就会被扫描到
public class AuthTokenFilter extends WebsocketRoutingFilter implements GlobalFilter{

    @Autowired(required = false)
    private GWFilter gwfilter;
    @Autowired
    private TokenConfig tokenConfig;
    @Autowired
    private SignConfig signConfig;
    /**
     * Optional permission checker, used only when the auth.enable setting is true.
     */
    @Autowired(required = false)
    private Auth auth;
    @Autowired
    private AC ac;
    @Autowired
    private GWS gws;
    @Autowired
    private DevUser.Filter duf;

    public AuthTokenFilter(WebSocketClient webSocketClient, WebSocketService webSocketService, ObjectProvider<List<HttpHeadersFilter>> headersFiltersProvider) {
        super(webSocketClient, webSocketService, headersFiltersProvider);
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Renames the current thread to the application name with the thread id appended.
        Thread.currentThread().setName(BSystem.getApplicationName()+Thread.currentThread().getId());
        ServerHttpResponse response = exchange.getResponse();
        //拦截并修改响应数据
        ServerHttpResponseDecorator decorated = new ServerHttpResponseDecorator(response) {
            @Override
            public Mono<Void> writeWith(final Publisher<? extends DataBuffer> body) {
                // Only Flux bodies are inspected; other publishers are written unchanged.
                if (body instanceof Flux) {
                    Flux<? extends DataBuffer> fluxBody = (Flux<? extends DataBuffer>) body;
                    return super.writeWith(fluxBody.map(dataBuffer -> {
                        //todo 这里可以修改成统一的数据结构
                        // 404时中断响应
                        if(response.getStatusCode() == HttpStatus.NOT_FOUND) {
                            // The buffer is released before throwing so its memory is returned,
                            // and the 404 becomes a ResponseStatusException that ExceptionHandler
                            // renders with the BeeCode message for the path.
                            DataBufferUtils.release(dataBuffer);
                            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
                        }

                        // 非200时读出响应体，作为异常信息抛出
                        if(response.getStatusCode() != HttpStatus.OK) {
                            // Any other non-200 status turns the upstream body, decoded as UTF-8,
                            // into the exception message; buffers are handled one at a time, so
                            // the message holds the contents of the first buffer that arrives.
                            byte[] content = new byte[dataBuffer.readableByteCount()];
                            dataBuffer.read(content);
                            DataBufferUtils.release(dataBuffer);//释放掉内存
                            String errMsg = new String(content, StandardCharsets.UTF_8);
                            throw new RuntimeException(errMsg);
                        }
                        return dataBuffer;
                    }));
                }
                return super.writeWith(body);
            }
        };
        // Downstream filters must see the decorated response for the rewriting above to apply,
        // while the decorator reads the status from the original response captured before this
        // line.
        exchange = exchange.mutate().response(decorated).build();

        // Runs before Respond is built, so any change the hook makes to the exchange is visible to
        // all checks below.
        gws.go(exchange);
        //请求校验起始点
        Respond respond = new Respond(exchange);
        BusinessManage bm = BusinessManage.inst();//用来持有业务处理逻辑代码
        bm.setResponse(respond);//设置来源

        //*****************************************************************
        //*  一级校验
        //*****************************************************************
        //开发者接口校验未通过时，返回登录页面
        Mono<Void> mono = checkApi(respond);
        // A non-null Mono means the login page has already been written, so the request is not
        // forwarded.
        if(mono != null){
            return mono;
        }

        String uri = respond.getRequestParam().getUri();
        // A uri of '/uris/list' splits into '', 'uris', 'list', so segments[1] is the first path
        // part; a bare '/' yields an empty array, hence the length check.
        String[] segments = uri.split("/");
        if(segments.length > 1){
            //不做限制
            if("uris".equals(segments[1]) || "$api".equals(segments[1])){
                // Paths under uris or $api skip the service-validity, signature and token checks
                // entirely.
                return chain.filter(exchange);
            }

            //以@开头的路径仅限有角色的开发人员访问
            else if(segments[1].startsWith("@")){
                String developer = respond.getCookie("developer");
                DevUser du = DevUser.from(developer);
                // Rejected with code 100090 and status 501 when DevUser.from returns null for the
                // developer cookie or the role is zero or less.
                if(du == null || du.getRole() <= 0){
                    throw new BeeException("普通开发人员没有权限访问此资源.")
                            .setCode(100090)
                            .setStatus(501);
                }
                return chain.filter(exchange);
            }
        }

        //服务过期
        if(!ac.valid()){
            // Raised for every remaining request while ac.valid() returns false.
            throw new BeeException("Service expiration.")
                    .setCode(100090)
                    .setStatus(501);
        }

        //webscoket处理,查看是否有upgrate请求头部制定协议名称
        if("websocket".equals(exchange.getRequest().getHeaders().getUpgrade())){
            // The Upgrade header must equal 'websocket' exactly; such requests are judged only by
            // TokenUtil.checkWSToken and skip the signature and token checks.
            try {
                if(TokenUtil.checkWSToken(respond.getRequestParam())) {
                    Tool.Log.info("正在执行websocket连接！");
                    return chain.filter(exchange);
                }else{
                    // Rejections are written as a plain-text body without changing the status,
                    // rather than thrown, so ExceptionHandler is not involved.
                    byte[] bytes = "非法访问！".getBytes();
                    Tool.Log.info("websocket连接错误：非法访问！");
                    DataBuffer buffer = exchange.getResponse().bufferFactory().allocateBuffer(bytes.length);
                    buffer.write(bytes);
                    return exchange.getResponse().writeAndFlushWith(Flux.just(Flux.just(buffer)));
                }
            }catch (BeeException e){
                // A BeeException from the token check is answered the same way, with its message
                // as the body.
                byte[] bytes = e.getMessage().getBytes();
                Tool.Log.info("websocket连接错误：{}", e.getMessage());
                DataBuffer buffer = exchange.getResponse().bufferFactory().allocateBuffer(bytes.length);
                buffer.write(bytes);
                return exchange.getResponse().writeAndFlushWith(Flux.just(Flux.just(buffer)));
            }
        }

        //协议转换
        URI url = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
        // getRequiredAttribute throws when the gateway request URL attribute is absent; ws maps to
        // http and wss to https with host and path unchanged, and the attribute is replaced so
        // later routing uses the new scheme.
        String scheme = url.getScheme();
        if (Objects.equals("ws",scheme) || Objects.equals("wss",scheme)) {
            String wshttp = "ws".equals(scheme)?"http":"wss".equals(scheme)?"https":scheme;
            URI wsUrl = UriComponentsBuilder.fromUri(url).scheme(wshttp).build().toUri();
            exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, wsUrl);
        }

        // When the optional GWFilter accepts the request, signature and token checks are skipped.
        if(gwfilter != null && gwfilter.check(respond)){
            return chain.filter(exchange);
        }

        //*****************************************************************
        //*  二级校验
        //*  判断路径是否需要签名校验，需要就进行校验
        //*****************************************************************
        if(signConfig.check(respond.getRequestParam().getUri(), respond.getRequestParam().getMethod())){
            // Only paths and methods that signConfig marks for signing are checked, using the
            // header named by signConfig.getProperty; a failure gives code 599, status 501.
            boolean isPass = signConfig.checkData(respond.getRequestParam().getHeader(signConfig.getProperty()));
            if(!isPass)
                throw new BeeException("签名校验失败！").setCode(599).setStatus(501);
        }

        //*****************************************************************
        //*  三级校验
        //*  判断路径是否需要token，需要就进行校验
        //*****************************************************************
        checkBus(respond);

        return chain.filter(exchange);
    }

    /**
     * 开发者接口校验未通过时，返回登录页面
     * 返回非null时不进行转发
     */
    private Mono<Void> checkApi(Respond respond){
        // A null or true result lets the request continue; only an explicit false serves the login
        // page.
        Boolean check = duf.checkApi(respond);
        if(check != null && !check.equals(true)){
            ServerWebExchange exchange = respond.getServerWebExchange();
            // login.html is looked up relative to the ServicesController class's package and sent
            // with a text/html Content-Type.
            InputStream is = ServicesController.class.getResourceAsStream("login.html");
            byte[] bytes = Tool.inputStream2Byte(is);
            DataBuffer buffer = exchange.getResponse().bufferFactory().allocateBuffer(bytes.length);
            buffer.write(bytes);
            ServerHttpResponse response = exchange.getResponse();
            // HTTP头添加Content-Type
            response.getHeaders().add("Content-Type", "text/html");
            return response.writeAndFlushWith(Flux.just(Flux.just(buffer)));
        }

        return null;
    }

    /**
     * 完成token及权限校验
     */
    private void checkBus(Respond respond) {
        RequestParam param = respond.getRequestParam();
        // Token rules are matched against the application name header plus the uri, e.g. name
        // order and uri /list give /order/list.
        String path = "/" + param.header.getApplicationName() + param.getUri();
        String method = param.getMethod();
        // Paths and methods that tokenConfig lists as open need no token.
        if(tokenConfig.checkPath(path,method)) {
            return;
        }
        String token = param.getToken();
        // A missing or empty token gives code -2, status 303; a token that TokenUtil rejects gives
        // code -2, status 301.
        if(!Format.noEmpty(token)) {
            throw new BeeException("未登录系统！")
                    .setCode(-2)
                    .setStatus(303);
        }
        if(!TokenUtil.checkToken(param)) {
            throw new BeeException("登录超时或已在其他地方登录！")
                    .setCode(-2)
                    .setStatus(301);
        }

        // Permission checks run only when an Auth bean exists and auth.enable is true; the elapsed
        // milliseconds are logged with method and path.
        if(auth != null && BConfig.asBoolean("auth.enable")){
            long time = System.currentTimeMillis();
            auth.check(param);
            Tool.Log.info("权限校验用时：{}ms>>>{}:{}", (System.currentTimeMillis()-time), method, path);
        }
    }
}
