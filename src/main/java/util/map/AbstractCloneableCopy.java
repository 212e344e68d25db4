package util.map;

/**
 * Abstract cloneable entity.
 */
public abstract class AbstractCloneableCopy implements Cloneable
{
}
