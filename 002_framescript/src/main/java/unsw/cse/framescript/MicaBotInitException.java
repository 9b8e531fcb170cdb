package unsw.cse.framescript;

import unsw.cse.mica.MicaException;

/**
 * A FrameScript error met while a MicaBot starts, thrown on as a Mica init error.
 */
public class MicaBotInitException extends MicaException
{
	/**
	 * Copies the FSException's message and keeps it as cause, so the text reads the same at both
	 * levels.
	 */
	public MicaBotInitException(FSException cause) {super(cause.getMessage(), cause);}
}
