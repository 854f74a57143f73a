/*
 * Stand-in for the service's licence (expiry) check, which is not part of this project.
 * It always refuses: nothing passes it.
 */
package bee.cloud.core;

import org.springframework.stereotype.Component;

@Component
public class AC {
    public boolean valid(){
        return false;
    }
}
