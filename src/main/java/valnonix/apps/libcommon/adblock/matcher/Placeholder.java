/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package valnonix.apps.libcommon.adblock.matcher;

public final class Placeholder
{
}
