/*
 * Implements ScriptListener with no members, adding no behavior.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.script;

public final class ScriptHandler implements ScriptListener {
}
