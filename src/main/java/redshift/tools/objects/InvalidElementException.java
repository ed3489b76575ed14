/*
 * Checked exception carrying only a message, passed to Exception.
 */
package redshift.tools.objects;

public class InvalidElementException extends Exception {
	public InvalidElementException(String string){
		super(string);
	}

}
