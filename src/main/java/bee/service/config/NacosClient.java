/*
 * Adds and removes service instances in AppServices, logging each change, and tells whether a
 * service id names this application.
 */
package bee.service.config;

import bee.cloud.config.BSystem;
import bee.cloud.service.base.work.AppServices;
import bee.tool.Tool;

import org.springframework.stereotype.Component;

/**
 * 服务实例登记
 */
@Component
public class NacosClient {

    public boolean isSelf(String serviceId){
        // Case is ignored. A null id, or an unset application name, gives false.
        return serviceId != null && serviceId.equalsIgnoreCase(BSystem.getApplicationName());
    }

    public void addInstance(AppServices.Instance ins){
        AppServices.add(ins);
        Tool.Log.info("instance added: {} {}", ins.getServiceId(), ins.getUri());
    }

    public void removeInstance(AppServices.Instance ins){
        AppServices.remove(ins);
        Tool.Log.info("instance removed: {} {}", ins.getServiceId(), ins.getUri());
    }
}
