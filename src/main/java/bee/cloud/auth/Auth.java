/*
 * Contract for a caller-supplied permission check on a request.
 */
package bee.cloud.auth;

import bee.cloud.core.db.RequestParam;

/**
 * 权限校验，由使用方提供，拒绝时抛出BeeException
 */
public interface Auth {
    void check(RequestParam param);
}
