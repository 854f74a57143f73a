/*
 * Serves the configured project.cipher value over POST /_bslink/_cipdata to developers whose
 * "developer" cookie yields a user with a positive role.
 */
package bee.cloud.gateway.controller;

import bee.cloud.config.BConfig;
import bee.cloud.core.DevUser;
import bee.cloud.service.base.work.BaseService;
import bee.cloud.service.core.result.Results;
import bee.tool.err.BeeException;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ControllerAdvice
@RestController
@RequestMapping("/_bslink") // 映射访问路径
public class BSController implements BaseService {

    @PostMapping("/_cipdata") // 映射为post方式访问
    public Results call(@CookieValue(value = "developer", required = false) String developer){
        //密钥仅限有角色的开发人员获取
        DevUser du = DevUser.from(developer);
        // When DevUser.from gives null, or the role is zero or below, the request fails with code
        // 100090 and HTTP status 501.
        if(du == null || du.getRole() <= 0){
            throw new BeeException("普通开发人员没有权限访问此资源.")
                    .setCode(100090)
                    .setStatus(501);
        }
        Results results = new Results();
        // The cipher text is read with null as its fallback and returned as the success payload.
        results.succeed(BConfig.asText("project.cipher", null));
        return results;
    }
}
