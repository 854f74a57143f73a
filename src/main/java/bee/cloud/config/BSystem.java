/*
 * Returns the spring.application.name setting through BConfig, or null when it is not set.
 */
package bee.cloud.config;

public class BSystem {
    public static String getApplicationName(){
        return BConfig.asText("spring.application.name", null);
    }
}
