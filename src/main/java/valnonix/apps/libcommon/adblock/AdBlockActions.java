/*
 * An empty class whose only use here is as the return value of AdBlockManager.builder.
 */
package valnonix.apps.libcommon.adblock;

public final class AdBlockActions {
}
