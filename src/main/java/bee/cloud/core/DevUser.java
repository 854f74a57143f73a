/*
 * Recognises developers from a cookie. from decodes the Base64 value and compares it with each
 * entry of project.developers, and Filter uses that to decide access to URIs whose first path
 * segment is $api.
 */
package bee.cloud.core;

import bee.cloud.config.BConfig;
import bee.cloud.gateway.work.Respond;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Data;

import org.springframework.stereotype.Component;

/**
 * 开发人员：cookie developer 为 Base64(name:password)，对照配置 project.developers（name:password:role,...）
 */
@Data
public class DevUser {
    private int role;

    public static DevUser from(String cookie){
        if(cookie == null || cookie.isEmpty()){
            return null;
        }
        String login;
        try{
            login = new String(Base64.getDecoder().decode(cookie), StandardCharsets.UTF_8);
        }catch (IllegalArgumentException e){
            return null;
        }
        // With the default empty setting no entry has three parts, so no login matches. For
        // example, the entry "dev:pw:0" matches a decoded cookie "dev:pw" and gives role 0.
        for(String dev : BConfig.asText("project.developers", "").split(",")){
            String[] item = dev.trim().split(":");
            if(item.length == 3 && login.equals(item[0] + ":" + item[1])){
                DevUser du = new DevUser();
                // A role that is not a number throws NumberFormatException out of from.
                du.setRole(Integer.parseInt(item[2]));
                return du;
            }
        }
        return null;
    }

    @Component
    public static class Filter {
        /**
         * 非开发者接口返回null，否则返回是否为已知开发人员
         */
        public Boolean checkApi(Respond respond){
            String[] segments = respond.getRequestParam().getUri().split("/");
            // "/$api/x" splits into ["", "$api", "x"], so segments[1] holds the first path
            // segment.
            if(segments.length < 2 || !"$api".equals(segments[1])){
                return null;
            }
            // A missing cookie gives null to from, which returns null, so the result is false.
            return from(respond.getCookie("developer")) != null;
        }
    }
}
