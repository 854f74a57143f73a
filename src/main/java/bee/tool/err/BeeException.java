/*
 * Runtime error carrying a code and a status, both 300 unless changed. The setters return this, so
 * they chain, as in new BeeException(msg).setCode(-2).setStatus(303).
 */
package bee.tool.err;

import lombok.Getter;

@Getter
public class BeeException extends RuntimeException {
    private int code = 300;
    private int status = 300;

    public BeeException(String message){
        super(message);
    }

    public BeeException(int code){
        // The message comes from BeeCode's template for this code.
        super(BeeCode.getMessage(code));
        this.code = code;
    }

    public BeeException setCode(int code){
        this.code = code;
        return this;
    }

    public BeeException setStatus(int status){
        this.status = status;
        return this;
    }
}
