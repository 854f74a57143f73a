/*
 * Exposes Spring's Environment through static helpers. Spring first hands the environment to the
 * bean through setEnvironment, and asText and asBoolean then read from it. A call before that
 * throws NullPointerException, because env is still null.
 */
package bee.cloud.config;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 读取Spring配置
 */
@Component
public class BConfig implements EnvironmentAware {
    static Environment env;

    @Override
    public void setEnvironment(Environment environment) {
        env = environment;
    }

    public static String asText(String key, String def){
        return env.getProperty(key, def);
    }

    public static boolean asBoolean(String key){
        return env.getProperty(key, Boolean.class, false);
    }
}
