/*
 * Keeps the Nacos client's instance list in step with service discovery whenever the gateway
 * refreshes its routes. On each RefreshRoutesEvent, every instance of every discovered service is
 * copied into an AppServices.Instance. Instances of other services are added when healthy and
 * removed otherwise, while this application's own service is left untouched.
 */
package bee.cloud.gateway.config;

import bee.cloud.service.base.work.AppServices;
import bee.service.config.NacosClient;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class NacosDynamicRouteService implements ApplicationListener<RefreshRoutesEvent>{

    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired
    private NacosClient service;

    @Override
    public void onApplicationEvent(RefreshRoutesEvent event) {
        for(String serviceId:this.discoveryClient.getServices()){
            List<ServiceInstance> instances = this.discoveryClient.getInstances(serviceId);
            for(ServiceInstance instance:instances){
                AppServices.Instance ins = new AppServices.Instance();
                ins.setHost(instance.getHost());
                ins.setPort(instance.getPort());
                ins.setSecure(instance.isSecure());
                ins.setServiceId(instance.getServiceId());
                ins.setUri(instance.getUri());
                ins.setMetadata(instance.getMetadata());
                // isSelf depends only on the service id, so all instances of the own service are
                // skipped together.
                if(!service.isSelf(serviceId)){
                    if(ins.healthy()){
                        service.addInstance(ins);
                    }
                    else{ //临时断开移除实例
                        service.removeInstance(ins);
                    }
                }
            }
        }
    }

}
