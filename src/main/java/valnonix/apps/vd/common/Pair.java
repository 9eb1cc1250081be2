/*
 * A holder for two values of the same type; both fields are public and can be changed.
 */
package valnonix.apps.vd.common;

public final class Pair<Type>
{

	public Type first;
	public Type second;

	public Pair(Type first, Type second)
	{
		super();
		this.first = first;
		this.second = second;
	}
}
