package com.obvivio.infoapp.engine.api;

import org.eclipse.birt.core.exception.BirtException;

/**
 * <code>AppException</code> is the class that exposes set of APIs defined for
 * constructing <code>AppException</code> objects.
 * 
 * 
 */

public class AppException extends BirtException {

	/**
	 * Fixed serial version, so serialized instances stay readable while the class keeps no extra
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new <code>AppException</code> object from message
	 * identifiers.
	 * 
	 * @param msgId
	 *            the resourse key that matches the exception plug-in message
	 *            identifier.
	 */

	public AppException(String msgId) {
		// No message parameters and no cause; every constructor ends in the four-argument one.
		this(msgId, new Object[0], null);
	}

	/**
	 * Constructs a new <code>AppException</code> object from message
	 * identifiers.
	 * 
	 * @param msgId
	 *            the resourse key that matches the exception plug-in message
	 *            identifier.
	 * 
	 * @param e
	 *            the exception or error that caused this exception
	 */

	public AppException(String msgId, Throwable e) {
		this(msgId, new Object[0], e);
	}

	/**
	 * Constructs a new <code>AppException</code> object from message
	 * identifiers.
	 * 
	 * @param msgId
	 *            the resourse key that matches the exception plug-in message
	 *            identifier.
	 * @param messageParameters
	 *            the message parameters used to format the message during
	 *            logging
	 */

	public AppException(String msgId, Object[] messageParameters) {
		this(msgId, messageParameters, null);
	}

	/**
	 * Constructs a new <code>AppException</code> object from message
	 * identifiers.
	 * 
	 * @param msgId
	 *            the resourse key that matches the exception plug-in message
	 *            identifier.
	 * 
	 * @param messageParameters
	 *            the message parameters used to format the message during
	 *            logging
	 * 
	 * @param e
	 *            the exception or error that caused this exception
	 */

	public AppException(String msgId, Object[] messageParameters, Throwable e) {
		// The message id, parameters and cause go to BirtException unchanged.
		super(msgId, messageParameters, e);
	}
}
