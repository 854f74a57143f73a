/*
 * Boots the gateway as a Spring application whose source classes and packages are first gathered
 * into the shared Work registries. run marks the process as a gateway and records the start time.
 * It then collects every class on the calling stack, plus the Nacos client class and this class,
 * and starts Spring with them. Once the context exists, it names the thread after the application,
 * adds the packages from the entry class's @ComponentScan, and hands the context to Work.init.
 */
package bee.cloud.gateway;

import bee.cloud.service.base.work.Work;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

@EnableAutoConfiguration
@ComponentScan(basePackages = {"bee.cloud.**","bee.service.**"})
public class GatewayApplication {

    public static void main(String[] args){
        run(args);
    }

    public static ConfigurableApplicationContext run(String[] args){
        try {
            Work.setGateway(true);
            Work.setStartTime(System.currentTimeMillis());

            Class<?> primaryClass = null;

            // Frames run from innermost outward, so the last class that loads is the outermost
            // caller, the one whose main started the program; the java.lang.Thread frame of
            // getStackTrace itself is skipped.
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            for(StackTraceElement stack : stacks){
                String name = stack.getClassName();
                if(!"java.lang.Thread".equals(name)){
                    try{
                        // A class that fails to load is ignored so startup carries on.
                        Class<?> clz = Class.forName(stack.getClassName());
                        Work.clazzs.add(clz);
                        Work.pkgs.add(clz.getPackage().getName());
                        primaryClass = clz;
                    }catch (Exception e){

                    }

                }
            }
            //将首次进入的类搂顶,首次是用来运行Boot的
            if(primaryClass != null) {
                Work.clazzs.remove(primaryClass);
                Work.clazzs.add(0, primaryClass);
            }

            try{
                // Added only when this class is on the classpath; if it is absent, nothing
                // happens.
                Class<?> clz = Class.forName("bee.service.config.NacosClient");
                Work.clazzs.add(clz);
                Work.pkgs.add(clz.getPackage().getName());
            }catch (Exception e){

            }

            Work.clazzs.add(GatewayApplication.class);
            String pkg = GatewayApplication.class.getPackage().getName();
            Work.pkgs.add(pkg);

            SpringApplication root = new SpringApplication();
            root.addPrimarySources(Work.clazzs);
            root.setSources(Work.pkgs);
            Work.pkgs.add("bee.cloud.service");
            Work.initWork();

            ConfigurableApplicationContext ctx = root.run(args);
            Thread.currentThread().setName(ctx.getEnvironment().getProperty("spring.application.name"));

            ComponentScan scan = primaryClass.getAnnotation(ComponentScan.class);
            if(scan != null){
                for(String pck:scan.value()){
                    // Wildcard suffixes are stripped, so "bee.cloud.**" becomes "bee.cloud".
                    Work.pkgs.add(pck.replace(".**","").replace(".*",""));
                }
                for(String pck:scan.basePackages()){
                    Work.pkgs.add(pck.replace(".**","").replace(".*",""));
                }
            }
            // Runs after the scan packages are added, so Work.init sees the full package list.
            Work.init(ctx);

            return ctx;
        }catch (Exception e){
            // Any startup failure is printed and run returns null rather than throwing.
            e.printStackTrace();
        }
        return null;
    }


    private static String toMetaPath(String path){
        File file = new File(path);
        if(!file.exists()){
            return null;
        }
        String metapath = file.getParent() + File.separator + "META-INF";
        File metafile = new File(metapath);
        if(metafile.exists()){
            return metapath + File.separator;
        }
        return toMetaPath(file.getParent());
    }
}
