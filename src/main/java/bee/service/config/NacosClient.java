package bee.service.config;

import bee.cloud.config.BSystem;
import bee.cloud.service.base.work.AppServices;

import org.springframework.stereotype.Component;

/**
 * 服务实例登记
 */
@Component
public class NacosClient {

    public boolean isSelf(String serviceId){
        return serviceId != null && serviceId.equalsIgnoreCase(BSystem.getApplicationName());
    }

    public void addInstance(AppServices.Instance ins){
        AppServices.add(ins);
    }

    public void removeInstance(AppServices.Instance ins){
        AppServices.remove(ins);
    }
}
