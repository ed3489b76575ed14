/*
 * Abstract base whose subclasses each implement parse over a W3C DOM Node.
 */
package redshift.tools;

import org.w3c.dom.Node;

public abstract class ParsableObject {
	public abstract void parse(Node node);
}
