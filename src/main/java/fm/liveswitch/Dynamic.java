/*
 * An empty class with no fields or methods.
 */
package fm.liveswitch;

public class Dynamic {
}
