/*
 * Response body of code, status, message and data. succeed fills it with 0, 200 and "succeed" and
 * returns this for chaining.
 */
package bee.cloud.service.core.result;

import lombok.Data;

@Data
public class Results {
    private int code;
    private int status;
    private String message;
    private Object data;

    public Results succeed(Object data){
        this.code = 0;
        this.status = 200;
        this.message = "succeed";
        this.data = data;
        return this;
    }
}
