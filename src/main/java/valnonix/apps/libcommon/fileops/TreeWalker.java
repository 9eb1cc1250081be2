/*
 * Walks a folder tree depth first, letting an ActionPolicy decide at each node whether to
 * continue. Files go to onFile. A folder first asks defaultAction, then walks its children, then
 * goes to onDirectory after them. Any result other than PROCEED stops the remaining siblings and
 * is passed upward, so ancestors skip their onDirectory calls and the walk ends.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;

import valnonix.apps.libcommon.fileops.policy.ActionPolicy;

public final class TreeWalker
		implements FileOperation
{
	private File root;
	private ActionPolicy visitor;

	public TreeWalker(final File root, final ActionPolicy visitor)
	{
		this.root = root;
		this.visitor = visitor;
	}

	public final void execute()
	{
		if (root.exists())
			walk(root);
	}

	private int walk(final File node)
	{
		int action = ActionPolicy.Action.PROCEED;
		final boolean directory = node.isDirectory();

		if (action == ActionPolicy.Action.PROCEED && directory)
			action = visitor.defaultAction();
		if (action == ActionPolicy.Action.PROCEED && node.isFile())
			action = visitor.onFile(node);
		if (action == ActionPolicy.Action.PROCEED && directory)
			action = walkChildren(node);
		if (action == ActionPolicy.Action.PROCEED && directory)
			action = visitor.onDirectory(node);

		return action;
	}

	private int walkChildren(final File node)
	{
		int action = ActionPolicy.Action.PROCEED;

		final String[] children = node.list();
		// A folder that cannot be listed is treated as having no children, so the walk proceeds.
		if (children == null)
			return action;

		children: for (final String child : children)
		{
			if (action != ActionPolicy.Action.PROCEED)
				break children;
			action = walk(new File(node, child));
		}

		return action;
	}
}
