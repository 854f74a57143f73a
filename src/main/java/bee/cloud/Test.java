/*
 * Prints the current time in epoch milliseconds to standard output.
 */
package bee.cloud;

public class Test {
    public static void main(String[] args) {
        System.out.println(System.currentTimeMillis());
    }

}
