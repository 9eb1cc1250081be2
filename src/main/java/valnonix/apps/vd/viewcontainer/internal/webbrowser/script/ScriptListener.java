/*
 * Declares an empty listener interface that asks nothing of implementers.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.script;

public interface ScriptListener {
}
