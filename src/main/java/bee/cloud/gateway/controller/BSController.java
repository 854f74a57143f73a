package bee.cloud.gateway.controller;

import bee.cloud.config.BConfig;
import bee.cloud.service.base.work.BaseService;
import bee.cloud.service.core.result.Results;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ControllerAdvice
@RestController
@RequestMapping("/_bslink") // 映射访问路径
public class BSController implements BaseService {

    @PostMapping("/_cipdata") // 映射为post方式访问
    public Results call(){
        Results results = new Results();
        results.succeed(BConfig.asText("project.cipher","aaaaaaaa"));
        return results;
    }
}
