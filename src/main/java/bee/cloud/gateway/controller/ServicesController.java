package bee.cloud.gateway.controller;

/**
 * 持有开发者登录页 login.html
 */
public class ServicesController {
}
