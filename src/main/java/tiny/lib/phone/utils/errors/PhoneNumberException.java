/*
 * A checked exception for phone-number errors that pairs an ErrorType category with a message;
 * toString puts the type first, as in "Error type: TOO_LONG. " followed by the message.
 */
package tiny.lib.phone.utils.errors;

public class PhoneNumberException extends Exception
{
	public enum ErrorType
	{
		INVALID_COUNTRY_CODE, NOT_A_NUMBER, TOO_SHORT_AFTER_IDD, TOO_SHORT_NSN, TOO_LONG
	}

	private String message;
	private ErrorType errorType;

	public PhoneNumberException(ErrorType et, String message)
	{
		super(message);
		
		this.message = message;
		errorType = et;
	}

	public ErrorType getErrorType()
	{
		return errorType;
	}

	@Override
	public String toString()
	{
		return "Error type: " + errorType + ". " + message;
	}
}
