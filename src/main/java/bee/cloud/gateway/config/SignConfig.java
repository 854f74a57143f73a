/*
 * Binds the project.sign settings and decides which requests need a signature and whether one is
 * valid. check matches a URI and method against the enabled paths, and checkData defers to
 * TokenUtil.verify.
 */
package bee.cloud.gateway.config;

import bee.cloud.service.core.util.TokenUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 需签名校验的路径，签名数据放在请求头 property 中，格式 payload:signature
 */
@Data
@Component
@ConfigurationProperties("project.sign")
public class SignConfig {
    private String property = "sign";
    private List<TokenConfig.TokenPath> paths = new ArrayList<>();

    public boolean check(String uri, String method){
        for(TokenConfig.TokenPath tp : paths){
            // Each path is tried as an exact string and then as a regex over the whole URI, and
            // methods are compared in lower case. For example, "/pay/\\d+" with "post" matches
            // POST /pay/1.
            if(tp.isEnable() && (uri.equals(tp.getPath()) || uri.matches(tp.getPath()))
                    && tp.getMethods().contains(method.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    public boolean checkData(String value){
        return TokenUtil.verify(value) != null;
    }
}
