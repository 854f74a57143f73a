package bee.cloud.service.base.work;

/**
 * 网关自身控制器的标记接口
 */
public interface BaseService {
}
