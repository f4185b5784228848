/*
 * Abstract builder that adds nothing to BaseBuilder; subclasses inherit its behaviour unchanged.
 */
package unnamed;

public abstract class BaseDialogBuilder extends BaseBuilder {
}
