/*
 * Defines an abstract account service for email: subclasses supply the contact address, build a
 * MIME message for a call from upload types and a user id, and send a contact form given as a
 * string map.
 */
package com.ralrino.service;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AbstractAccountService;
import com.ralrino.service.account.UploadType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public abstract class EmailService extends AbstractAccountService {
	public static final String NAME = "name";
	public static final String PHONE = "phone";
	public static final String EMAIL = "email";
	public static final String COMMENTS = "comment";

	/**
	 * Fixed fallback constant; this class does not read it itself.
	 */
	public static final String DEFAULT_CONTACT_EMAIL = "support@contact.example";

	public abstract String getContactUsEmail();

	public abstract MimeMessage createMessage(Call call, List<UploadType> types, Long userId) throws MessagingException, IOException;

	public abstract String sendContactUsForm(HashMap<String, String> params) throws Exception;
}
