/*
 * Starts the whole gateway once for all tests, in front of an in-process HTTP server that echoes
 * each request path. Real HTTP calls then check routing, CORS, developer access, licence refusals,
 * instance syncing, config refresh, JSON errors and a startup print. Because the backend echoes
 * the path, a test sees what reached it; for example, "/demo/uris/x" is expected to arrive as
 * "/uris/x". Static fields carry the context, the client and the temporary config file from start
 * into the tests.
 */
package bee.cloud.gateway;

import bee.cloud.gateway.config.TokenConfig;
import bee.cloud.gateway.config.TokenConfigRefresh;
import bee.cloud.service.base.work.AppServices;
import bee.service.config.NacosClient;

import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 通过 GatewayApplication.run 启动网关，后端为回显请求路径的 HttpServer
 */
class GatewayTest {
    static ConfigurableApplicationContext ctx;
    static String threadName;
    static WebTestClient client;
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks the system for a free port, whose number is read back to build the instance
        // URIs.
        HttpServer backend = HttpServer.create(new InetSocketAddress(0), 0);
        backend.createContext("/", ex -> {
            // The body holds only the request path, so each test compares it with the path it
            // expects the gateway to forward.
            byte[] body = ex.getRequestURI().getPath().getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        backend.start();
        String uri = "http://localhost:" + backend.getAddress().getPort();
        config = Files.createTempFile("gateway", ".properties");
        // The token path sits in a temporary file added as an extra config location, so
        // configRefresh can rewrite it and reload.
        Files.writeString(config, "project.token.paths[0].path=/demo/a\n");
        String instances = "--spring.cloud.discovery.client.simple.instances.";
        // The simple discovery client places demo, blocked, gateway and sick on the echo server,
        // and down on port 1 of localhost, where no backend is started. sick also carries
        // nacos.healthy=false, which AppServices.Instance.healthy reads as unhealthy.
        String[] args = {"--server.port=0", "--spring.config.additional-location=file:" + config,
                "--project.developers=dev:pw:0,admin:pw:1", "--project.cors.origins=http://app",
                instances + "demo[0].uri=" + uri, instances + "blocked[0].uri=" + uri,
                instances + "gateway[0].uri=" + uri, instances + "down[0].uri=http://localhost:1",
                instances + "sick[0].uri=" + uri, instances + "sick[0].metadata.nacos.healthy=false"};
        // The gateway runs on its own thread and join waits for run to return, so ctx and
        // threadName are set before the client is built. startsUnderApplicationName reads the name
        // that thread has after run.
        Thread thread = new Thread(() -> {
            ctx = GatewayApplication.run(args);
            threadName = Thread.currentThread().getName();
        });
        thread.start();
        thread.join();
        // Because server.port is 0, the port actually bound is read from local.server.port.
        client = WebTestClient.bindToServer()
                .baseUrl("http://localhost:" + ctx.getEnvironment().getProperty("local.server.port")).build();
    }

    /**
     * Builds the developer cookie as Base64 of "name:password", the form DevUser.from decodes.
     */
    static String cookie(String login){
        return Base64.getEncoder().encodeToString(login.getBytes());
    }

    static WebTestClient.BodyContentSpec get(String path, String developer){
        // An empty developer value still sends the cookie, and DevUser.from treats an empty value
        // as no developer.
        return client.get().uri(path).cookie("developer", developer).exchange().expectBody();
    }

    @Test
    void startsUnderApplicationName(){
        assertEquals("gateway", threadName);
    }

    @Test
    void forwardsUrisWithCors(){
        client.get().uri("/demo/uris/x").header("Origin", "http://app").exchange()
                .expectHeader().valueEquals("Access-Control-Allow-Origin", "http://app")
                .expectBody(String.class).isEqualTo("/uris/x");
        // An origin missing from project.cors.origins must get no allow-origin header.
        client.get().uri("/demo/uris/x").header("Origin", "http://site").header("Referer", "http://site/").exchange()
                .expectHeader().doesNotExist("Access-Control-Allow-Origin");
    }

    /**
     * Expects the licence refusal, code 100090 "Service expiration.", for a plain service path;
     * the AC stub's valid always returns false.
     */
    @Test
    void otherPathsHitTheLicence(){
        get("/demo/other", "").jsonPath("$.code").isEqualTo(100090).jsonPath("$.message").isEqualTo("Service expiration.");
    }

    @Test
    void cipherData(){
        // Without a developer cookie the cipher-data call meets the licence refusal, and with
        // admin:pw it gets status 200 and data back.
        client.post().uri("/_bslink/_cipdata").exchange().expectBody().jsonPath("$.code").isEqualTo(100090);
        client.post().uri("/_bslink/_cipdata").cookie("developer", cookie("admin:pw")).exchange().expectBody()
                .jsonPath("$.status").isEqualTo(200).jsonPath("$.data").isEqualTo("aaaaaaaa");
    }

    /**
     * A wrong password is expected to get the login form, and the right one is forwarded with the
     * service prefix stripped.
     */
    @Test
    void developerApi(){
        get("/demo/$api/x", cookie("dev:wrong")).consumeWith(r -> assertTrue(new String(r.getResponseBody()).contains("<form")));
        get("/demo/$api/x", cookie("dev:pw")).consumeWith(r -> assertEquals("/$api/x", new String(r.getResponseBody())));
    }

    @Test
    void developerRolePaths(){
        get("/demo/@doc/x", cookie("dev:pw")).jsonPath("$.code").isEqualTo(100090).jsonPath("$.status").isEqualTo(501);
        get("/demo/@doc/x", cookie("admin:pw")).consumeWith(r -> assertEquals("/@doc/x", new String(r.getResponseBody())));
    }

    @Test
    void instanceSync(){
        // sick is added by hand before the refresh so the test can see the refresh drop it.
        AppServices.Instance sick = new AppServices.Instance();
        sick.setServiceId("sick");
        sick.setUri(URI.create(ctx.getEnvironment().getProperty("spring.cloud.discovery.client.simple.instances.sick[0].uri")));
        ctx.getBean(NacosClient.class).addInstance(sick);
        // A route refresh is expected to resync AppServices: demo keeps one instance, the
        // unhealthy sick one is removed, and the gateway's own id is never registered.
        client.post().uri("/actuator/gateway/refresh").exchange().expectStatus().isOk();
        assertEquals(1, AppServices.services.get("demo").size());
        assertTrue(AppServices.services.get("sick").isEmpty());
        assertFalse(AppServices.services.containsKey("gateway"));
    }

    @Test
    void configRefresh() throws Exception {
        TokenConfig tokenConfig = ctx.getBean(TokenConfig.class);
        assertTrue(tokenConfig.checkPath("/demo/a", "GET"));
        // Rewrites the temporary file and then reloads it through /actuator/refresh. The same
        // TokenConfig bean must now match only /demo/b and report the new expire value.
        Files.writeString(config, "project.token.paths[0].path=/demo/b\nproject.token.expire=60\n");
        client.post().uri("/actuator/refresh").exchange().expectStatus().isOk();
        assertFalse(tokenConfig.checkPath("/demo/a", "GET"));
        assertTrue(tokenConfig.checkPath("/demo/b", "GET"));
        assertEquals("60", ctx.getBean(TokenConfigRefresh.class).test());
    }

    /**
     * An unknown service must give 404 with the path in the message, and an unreachable backend
     * must give BeeException's default 300/300.
     */
    @Test
    void errorsAsJson(){
        get("/nope/x", "").jsonPath("$.status").isEqualTo(404).jsonPath("$.message").value(m -> assertTrue(m.toString().contains("/nope/x")));
        get("/down/uris/x", "").jsonPath("$.status").isEqualTo(300).jsonPath("$.code").isEqualTo(300);
        // A Sentinel flow rule with count 0 on this route id lets no request through, so the next
        // call expects code 200007.
        GatewayFlowRule rule = new GatewayFlowRule("ReactiveCompositeDiscoveryClient_blocked").setCount(0);
        GatewayRuleManager.loadRules(Collections.singleton(rule));
        get("/blocked/uris/x", "").jsonPath("$.code").isEqualTo(200007);
    }

    @Test
    void printsTime(){
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for a buffer around bee.cloud.Test.main and restored before
        // parsing. The printed number must be a millisecond time taken during the call.
        System.setOut(new PrintStream(buffer));
        long before = System.currentTimeMillis();
        bee.cloud.Test.main(new String[0]);
        System.setOut(out);
        long printed = Long.parseLong(buffer.toString().trim());
        assertTrue(printed >= before && printed <= System.currentTimeMillis());
    }
}
