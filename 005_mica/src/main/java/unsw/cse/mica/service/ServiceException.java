package unsw.cse.mica.service;

import unsw.cse.mica.MicaException;

/**
 * An exception in a service implementation.
 */
public class ServiceException extends MicaException
{
    /**
     * Wraps only a cause, such as the IOException from socket or file work in ServiceUtils.
     */
    public ServiceException(Throwable cause)
    {
        super(cause);
    }
}
