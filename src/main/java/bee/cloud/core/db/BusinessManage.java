/*
 * Gives each thread its own holder, created on its first inst() call, for the Respond being
 * handled.
 */
package bee.cloud.core.db;

import bee.cloud.gateway.work.Respond;

import lombok.Data;

/**
 * 当前线程的业务处理持有者
 */
@Data
public class BusinessManage {
    private static final ThreadLocal<BusinessManage> local = ThreadLocal.withInitial(BusinessManage::new);

    private Respond response;

    public static BusinessManage inst(){
        return local.get();
    }
}
