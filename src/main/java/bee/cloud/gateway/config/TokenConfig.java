/*
 * Decides, from the project.token properties, whether a request path and HTTP method pair is
 * listed for token handling. Configured paths are mirrored into a static map keyed by exact path.
 * That map is built lazily in getTokenPath and emptied on a dynamic configuration change, so the
 * next lookup rebuilds it from the updated list. checkPath tries the exact key first and falls
 * back to pattern matching over the configured list.
 */
package bee.cloud.gateway.config;

import com.google.common.base.MoreObjects;
import com.purgeteam.dynamic.config.starter.annotation.EnableDynamicConfigEvent;
import com.purgeteam.dynamic.config.starter.event.ActionConfigEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Data
@Component
@ConfigurationProperties("project.token")
@Resource
@EnableDynamicConfigEvent
public class TokenConfig implements ApplicationListener<ActionConfigEvent> {
    private boolean enable = true;
    private Long expire = 1800L;
    private List<String> loginPaths = new ArrayList<>();
    private List<TokenPath> paths = new ArrayList<>();

    /**
     * Static, so every instance shares one cache; rebuilding it locks on the class.
     */
    private static Map<String, TokenPath> tkpath = Collections.synchronizedMap(new HashMap<>());

    @Data
    public static class TokenPath{
        private String path;
        /**
         * Compared against the lowercased request method, so entries must be lower case to match;
         * the default allows GET only.
         */
        private List<String> methods = Arrays.asList("get");
        private boolean enable = true;

        public TokenPath(){}

        public TokenPath(String path, String...methods){
            this.path = path;
            this.methods = Arrays.asList(methods);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("path", path)
                    .add("methods", methods)
                    .add("enable", enable)
                    .toString();
        }

    }


    public TokenPath getTokenPath(String path){
        // Refilled when empty or when its size differs from the list; put overwrites, so a path
        // dropped from the list stays until the map is cleared.
        if(tkpath.isEmpty() || tkpath.size() != paths.size()){
            synchronized (TokenConfig.class){
                paths.forEach(item->{
                    tkpath.put(item.path,item);
                });
            }
        }
        return tkpath.get(path);
    }
    public boolean checkPath(String path, String method){
        // A disabled switch lets every path through.
        if(!enable){
            return true;
        }
        if(StringUtils.isEmpty(path) || StringUtils.isEmpty(method)){
            return false;
        }
        method = method.toLowerCase();
        TokenPath tokenPath = null;
        // An exact key decides alone: a disabled or method-mismatched exact entry returns false
        // without trying patterns.
        if((tokenPath = getTokenPath(path)) != null){
            if(tokenPath.enable && tokenPath.methods.contains(method)){
                return true;
            }
            return false;
        }
        for(TokenPath tp:paths){
            String key = tp.path;
            // Leading ~ matches a suffix and trailing ~ a prefix; a plain key matches by suffix or
            // as a regex. For example, key "/user/~" accepts "/user/info" via
            // startsWith("/user/").
            if((key.startsWith("~") && path.endsWith(key.substring(1))) ||
                    (key.endsWith("~") && path.startsWith(key.substring(0,key.length() - 1))) ||
                    (path.endsWith(key)) ||
                    (path.matches(key))
            ){
                if(tp.enable && tp.methods.contains(method)){
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enable", enable)
                .add("expire", expire)
                .add("loginPaths", loginPaths)
                .add("paths", paths)
                .toString();
    }

    @Override
    public void onApplicationEvent(ActionConfigEvent event) {
        tkpath.clear();
    }
}
