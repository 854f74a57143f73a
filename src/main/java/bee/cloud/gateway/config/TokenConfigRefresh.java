/*
 * Reads the injected TokenConfig's token expiry and returns it as a string.
 */
package bee.cloud.gateway.config;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TokenConfigRefresh {

    @Resource
    private TokenConfig config;

    public String test(){
        return config.getExpire() + "";
    }
}
