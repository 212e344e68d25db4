package util.map;

/**
 * Abstract cloneable entity.
 */
public abstract class AbstractCloneable implements Cloneable
{
}
