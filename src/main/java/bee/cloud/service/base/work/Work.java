/*
 * Holds startup state in static fields: the classes and packages used to build the context, a
 * gateway flag and the start time. initWork and init log this state.
 */
package bee.cloud.service.base.work;

import bee.tool.Tool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Setter;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * 服务启动信息：构建上下文的类与包
 */
public class Work {
    public static List<Class<?>> clazzs = new ArrayList<>();
    /**
     * LinkedHashSet keeps each package once, in insertion order.
     */
    public static Set<String> pkgs = new LinkedHashSet<>();
    @Setter
    private static boolean gateway;
    @Setter
    private static long startTime;

    public static void initWork(){
        Tool.Log.info("Work classes: {}, packages: {}, gateway: {}", clazzs, pkgs, gateway);
    }

    /**
     * startTime must be set before this call. Left at 0, the logged figure is the milliseconds
     * since the epoch.
     */
    public static void init(ConfigurableApplicationContext ctx){
        Tool.Log.info("{} started in {}ms", ctx.getEnvironment().getProperty("spring.application.name"),
                System.currentTimeMillis() - startTime);
    }
}
