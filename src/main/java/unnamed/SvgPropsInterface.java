/*
 * Declares a memberless interface; implementing it adds a type but no obligations.
 */
package unnamed;

public interface SvgPropsInterface {
}
