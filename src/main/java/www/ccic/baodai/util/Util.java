/*
 * Declares an empty utility class with no fields or methods.
 */
package www.ccic.baodai.util;

public class Util {
}
