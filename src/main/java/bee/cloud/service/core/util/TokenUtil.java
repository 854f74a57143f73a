/*
 * Signs and checks tokens. sign produces a hex HMAC, and verify splits value:signature and
 * recomputes the signature over the data part. checkToken adds the user:time format and an age
 * limit on top of verify, and checkWSToken adds the demand that a token is present.
 */
package bee.cloud.service.core.util;

import bee.cloud.config.BConfig;
import bee.cloud.core.db.RequestParam;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * token 为 user:issuedAtMillis:signature，签名为以 project.cipher 为密钥的 HMAC-SHA256
 */
public class TokenUtil {

    public static String sign(String data){
        // project.cipher must be set. Without it, getBytes is called on null and throws
        // NullPointerException.
        byte[] key = BConfig.asText("project.cipher", null).getBytes(StandardCharsets.UTF_8);
        return Hashing.hmacSha256(key).hashString(data, StandardCharsets.UTF_8).toString();
    }

    /**
     * data:signature 签名正确时返回 data，否则返回 null
     */
    public static String verify(String value){
        // The split is made at the last colon so the data may contain colons. For example,
        // "u:5:abc" gives data "u:5" and signature "abc".
        int i = value == null ? -1 : value.lastIndexOf(':');
        if(i < 0){
            return null;
        }
        String data = value.substring(0, i);
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
        boolean equal = MessageDigest.isEqual(sign(data).getBytes(StandardCharsets.UTF_8),
                value.substring(i + 1).getBytes(StandardCharsets.UTF_8));
        return equal ? data : null;
    }

    public static boolean checkToken(RequestParam param){
        String data = verify(param.getToken());
        // A failed verify gives an empty array, which fails the two-part test like any data that
        // is not exactly user:time.
        String[] parts = data == null ? new String[0] : data.split(":");
        if(parts.length != 2){
            return false;
        }
        // expire is in seconds, defaulting to 1800. A non-numeric setting throws here, outside the
        // try.
        long expire = Long.parseLong(BConfig.asText("project.token.expire", "1800"));
        try{
            // With expire 1800, a token issued 1801000 ms ago fails, because 1801000 is not below
            // 1800000. A non-numeric time gives false.
            return System.currentTimeMillis() - Long.parseLong(parts[1]) < expire * 1000;
        }catch (NumberFormatException e){
            return false;
        }
    }

    public static boolean checkWSToken(RequestParam param){
        // A missing or blank token throws code -2 with status 303 instead of returning false.
        if(!Format.noEmpty(param.getToken())){
            throw new BeeException("未登录系统！").setCode(-2).setStatus(303);
        }
        return checkToken(param);
    }
}
