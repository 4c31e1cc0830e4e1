/**
 * Signals an empty mandatory input, keeping the offending page item in invalidInput.
 */
public final class EmptyInputException extends Exception {

	public PageItem invalidInput;

	public EmptyInputException(PageItem inputField) {
		super("Empty input!");
		this.invalidInput = inputField;
	}
}
