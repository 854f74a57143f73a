/*
 * Small shared helpers: reading a whole stream into bytes, writing objects as JSON through one
 * ObjectMapper, and logging through a single logger named "bee".
 */
package bee.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tool {

    public static byte[] inputStream2Byte(InputStream in){
        // Try-with-resources closes the stream passed in, so the caller must not use it
        // afterwards. An IOException is rethrown unchecked.
        try(InputStream is = in){
            return is.readAllBytes();
        }catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public static class Json {
        private static final ObjectMapper mapper = new ObjectMapper();

        public static String toString(Object obj){
            try{
                return mapper.writeValueAsString(obj);
            }catch (JsonProcessingException e){
                // A serialization failure becomes IllegalArgumentException, so callers need no
                // checked catch.
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static class Log {
        private static final Logger log = LoggerFactory.getLogger("bee");

        /**
         * fmt uses SLF4J {} placeholders, filled from args in order.
         */
        public static void info(String fmt, Object... args){
            log.info(fmt, args);
        }

        public static void error(String msg){
            log.error(msg);
        }
    }
}
