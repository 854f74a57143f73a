/*
 * Keeps one shared registry of service instances, keyed by service id and then by instance URI.
 * Concurrent maps let threads add and remove entries at the same time.
 */
package bee.cloud.service.base.work;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

/**
 * 按服务ID登记的服务实例
 */
public class AppServices {
    public static final Map<String, Map<URI, Instance>> services = new ConcurrentHashMap<>();

    public static void add(Instance ins){
        // The inner map is created on the first add for an id. Adding an instance whose URI is
        // already present replaces the stored one.
        services.computeIfAbsent(ins.getServiceId(), k -> new ConcurrentHashMap<>()).put(ins.getUri(), ins);
    }

    public static void remove(Instance ins){
        Map<URI, Instance> instances = services.get(ins.getServiceId());
        if(instances != null){
            // The emptied inner map stays behind, so the id remains a key.
            instances.remove(ins.getUri());
        }
    }

    @Data
    public static class Instance {
        private String host;
        private int port;
        private boolean secure;
        private String serviceId;
        private URI uri;
        private Map<String, String> metadata;

        public boolean healthy(){
            // An instance counts as unhealthy only when its nacos.healthy metadata is exactly
            // "false". Missing metadata or a missing key means healthy.
            return metadata == null || !"false".equals(metadata.get("nacos.healthy"));
        }
    }
}
