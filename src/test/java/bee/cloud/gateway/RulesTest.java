/*
 * Builds the rule classes by hand, without starting Spring. Requests are mocked and the
 * environment is a mock whose only property is the cipher "key".
 */
package bee.cloud.gateway;

import bee.cloud.config.BConfig;
import bee.cloud.core.db.RequestParam;
import bee.cloud.gateway.config.SignConfig;
import bee.cloud.gateway.config.TokenConfig;
import bee.cloud.gateway.config.TokenConfig.TokenPath;
import bee.cloud.service.core.util.TokenUtil;
import bee.tool.err.BeeException;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 许可校验之后的规则：签名、免token路径、token
 */
class RulesTest {

    @BeforeEach
    void cipher(){
        // Setting the static Environment through a fresh BConfig before each test gives TokenUtil
        // the cipher "key" and nothing else, so expire falls back to 1800.
        new BConfig().setEnvironment(new MockEnvironment().withProperty("project.cipher", "key"));
    }

    static String signed(String data){
        // Computes the expected signature separately with Guava, in the same data:hex form that
        // TokenUtil.verify reads.
        return data + ":" + Hashing.hmacSha256("key".getBytes()).hashString(data, StandardCharsets.UTF_8);
    }

    static RequestParam param(MockServerHttpRequest.BaseBuilder<?> request){
        return new RequestParam(MockServerWebExchange.from(request));
    }

    @Test
    void signature(){
        TokenPath off = new TokenPath("/off", "post");
        off.setEnable(false);
        SignConfig sign = new SignConfig();
        // The regex path matches /pay/1 only for POST, and the disabled entry never matches.
        sign.setPaths(Arrays.asList(new TokenPath("/pay/\\d+", "post"), off));
        assertTrue(sign.check("/pay/1", "POST"));
        assertFalse(sign.check("/pay/1", "GET"));
        assertFalse(sign.check("/off", "POST"));
        assertTrue(sign.checkData(signed("payload")));
        // A wrong signature and a null value both fail checkData, because verify returns null for
        // them.
        assertFalse(sign.checkData("payload:00"));
        assertFalse(sign.checkData(null));
    }

    @Test
    void tokenPaths(){
        TokenPath off = new TokenPath("/off", "get");
        off.setEnable(false);
        TokenConfig config = new TokenConfig();
        config.onApplicationEvent(null);
        config.setPaths(Arrays.asList(new TokenPath("/s/exact", "get"), new TokenPath("~.json", "get"), new TokenPath("/open~", "get"),
                new TokenPath("/tail", "get"), new TokenPath("/re/\\d+", "get"), new TokenPath("/post", "post"), off));
        for(String path : new String[]{"/s/exact", "/s/a.json", "/open/x", "/s/tail", "/re/12"}){
            // Each of these paths must pass for GET; the path is passed as the assertion message
            // to name a failing case.
            assertTrue(config.checkPath(path, "GET"), path);
        }
        assertTrue(config.checkPath("/post", "POST"));
        assertFalse(config.checkPath("/post", "GET"));
        assertFalse(config.checkPath("/off", "GET"));
        assertFalse(config.checkPath("/closed", "GET"));
        // With the whole config disabled, even an unlisted path passes.
        config.setEnable(false);
        assertTrue(config.checkPath("/closed", "GET"));
    }

    @Test
    void tokens(){
        String valid = signed("u:" + System.currentTimeMillis());
        assertTrue(TokenUtil.checkToken(param(MockServerHttpRequest.get("/x").header("token", valid))));
        // checkWSToken reads the token from the query parameter when no header is sent.
        assertTrue(TokenUtil.checkWSToken(param(MockServerHttpRequest.get("/x").queryParam("token", valid))));
        // 1801000 ms is one second past the default limit of 1800 seconds, so this token has
        // expired.
        String expired = signed("u:" + (System.currentTimeMillis() - 1801_000));
        assertFalse(TokenUtil.checkToken(param(MockServerHttpRequest.get("/x").header("token", expired))));
        // Changes the last hex digit so the signature no longer matches the data.
        String forged = valid.substring(0, valid.length() - 1) + (valid.endsWith("0") ? "1" : "0");
        assertFalse(TokenUtil.checkToken(param(MockServerHttpRequest.get("/x").header("token", forged))));
        // With no token at all, checkWSToken throws with code -2 instead of returning false.
        BeeException e = assertThrows(BeeException.class, () -> TokenUtil.checkWSToken(param(MockServerHttpRequest.get("/x"))));
        assertEquals(-2, e.getCode());
    }
}
