/*
 * noEmpty is true only for a non-null string holding some non-whitespace character.
 */
package bee.tool.string;

public class Format {
    public static boolean noEmpty(String s){
        return s != null && !s.trim().isEmpty();
    }
}
