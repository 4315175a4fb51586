/*
 * Fills notification templates, mails them over SMTP and records each sent mail as a Notification
 * row. sendNotification reads the template's subject and content, replaces each $KEY from a Map,
 * JSONObject or DataObject, and checks the user's address and the type's enabled flag. It then
 * hands off to the fifteen-argument sendMailNotification, which the shorter overloads and
 * persistNotificationJSON also call. That overload builds a MimeMessage with a generated
 * Message-ID, sends it, and stores it through populateNotificationTable when its record flag is
 * set. The class keeps no mutable state, and callers share the one instance from getInstance.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONObject;

/**
 * Notifications: their templates (NotificationContent: NOTIFICATIONTYPE, SUBJECT, CONTENT,
 * ISENABLED), the mails sent to the outgoing server of the settings (GlobalConfig MAIL:
 * SMTP_SERVER, SMTP_PORT, SENDER_ADDRESS) and the record of what was sent (Notification).
 */
public class NotificationFactory
{
	private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());
	/**
	 * Created eagerly; the class holds only this and the logger, so every caller gets the same
	 * instance.
	 */
	private static final NotificationFactory INSTANCE = new NotificationFactory();

	public static NotificationFactory getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- templates

	/** A column (SUBJECT or CONTENT) of the template of a notification type. */
	public String getNotificationConfigEntry(String type, String column)
	{
		// Only SUBJECT or CONTENT can reach the SQL text: any column other than subject, in any
		// case, selects CONTENT, while the type is passed as a bind parameter.
		return CoreDB.value("SELECT " + ("SUBJECT".equalsIgnoreCase(column) ? "SUBJECT" : "CONTENT") + " FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", type);
	}

	/** Subject and content of the template with each $KEY replaced by the detail of that key. */
	public String[] getNotificationContent(String type, Map<?, ?> details)
	{
		String[] texts = {getNotificationConfigEntry(type, "SUBJECT"), getNotificationConfigEntry(type, "CONTENT")};
		for (int i = 0; i < texts.length; i++)
		{
			// A missing template column becomes an empty string, so the replace calls below never
			// meet null.
			texts[i] = texts[i] == null ? "" : texts[i];
			if (details != null)
			{
				for (Map.Entry<?, ?> detail : details.entrySet())
				{
					// Keys are replaced in the map's iteration order by plain text replacement.
					// With keys NAME and NAMEX, whichever comes first is replaced first, and $NAME
					// also matches the start of $NAMEX. A null value becomes an empty string.
					texts[i] = texts[i].replace("$" + detail.getKey(), detail.getValue() == null ? "" : String.valueOf(detail.getValue()));
				}
			}
		}
		return texts;
	}

	public DataObject getNotificationDetails(String type) throws Exception
	{
		// Reads the template rows of that exact type through ResourcesUtil as a DataObject.
		return ResourcesUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL));
	}

	public boolean isNotificationEnabled(String type)
	{
		// Only a stored Boolean TRUE counts as enabled; a missing row or any other value reads as
		// disabled.
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", type));
	}

	public void setNotificationStatus(String type, boolean enabled)
	{
		// Changes the rows of the type that already exist; an unknown type adds no row.
		CoreDB.update("UPDATE NotificationContent SET ISENABLED = ? WHERE NOTIFICATIONTYPE = ?", enabled, type);
	}

	/** Mails the template of the type, filled from the data, to the user; the ids of the notifications stored. */
	public Vector<Long> sendNotification(String type, Object data, Long userId) throws Exception
	{
		Vector<Long> ids = new Vector<>();
		// A Map is used as it is and a JSONObject is flattened by toMap. Any other data leaves
		// details null, so the placeholders stay in the text.
		Map<?, ?> details = data instanceof Map ? (Map<?, ?>) data : data instanceof JSONObject ? ((JSONObject) data).toMap() : null;
		if (data instanceof DataObject)
		{
			// A DataObject gives $TABLE.COLUMN keys from the first row of each of its tables.
			details = getTemplateValues((DataObject) data);
		}
		String[] texts = getNotificationContent(type, details);
		String to = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		// Nothing is sent or stored when the user has no address or the type is disabled; the
		// template is still read and filled first.
		if (to != null && isNotificationEnabled(type))
		{
			String messageId = sendMailNotification(to, texts[0], texts[1], null, "text/html");
			// A null message id means the mail layer found no outgoing server or recipient, so
			// nothing is recorded and the vector stays empty.
			if (messageId != null)
			{
				ids.add(populateNotificationTable(userId, null, texts[0], texts[1], type, messageId, to, null));
			}
		}
		return ids;
	}

	// ---------------------------------------------------------------- record

	public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String to, String cc)
	{
		// Records with no module; the two extra objects are passed as null.
		return populateNotificationTable(recipientId, senderId, title, description, type, messageId, to, cc, null, null, null);
	}

	public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String to, String cc, Object unused1, Object unused2, String module)
	{
		// RETURNING gives back the generated NOTIFICATIONID. With no sender, the system user is
		// stored, and NOTIFICATIONDATE holds the current epoch milliseconds.
		return CoreDB.insert("INSERT INTO Notification (RECIPIENTID, SENDERID, TITLE, DESCRIPTION, NOTIFICATIONTYPE, MESSAGEID, TOADDRESS, CCADDRESS, MODULE, NOTIFICATIONDATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING NOTIFICATIONID",
			recipientId, senderId != null ? senderId : ServiceDeskUtil.getInstance().getSystemUser(), title, description, type, messageId, to, cc, module, System.currentTimeMillis());
	}

	/** Sends a notification given as JSON (to, cc, subject, description) and records it; the result has messageId. */
	public JSONObject persistNotificationJSON(JSONObject notification, String module, Object moduleId) throws Exception
	{
		String to = notification.optString("to", null);
		String cc = notification.optString("cc", null);
		String subject = notification.optString("subject", "");
		String description = notification.optString("description", "");
		// The module id is parsed from its text, so a non-numeric id throws NumberFormatException
		// before any mail goes out. Record is true here, so a sent mail is stored under the
		// module.
		String messageId = sendMailNotification(null, to, subject, description, cc, null, "text/html", null, null, null, null, null, module, moduleId == null ? null : Long.valueOf(String.valueOf(moduleId)), true);
		// JSONObject.NULL keeps the messageId key present when nothing was sent.
		return new JSONObject().put("messageId", messageId == null ? JSONObject.NULL : messageId);
	}

	// ---------------------------------------------------------------- mail

	public String sendMailNotification(String to, String subject, String content) throws Exception
	{
		// Plain text, no cc, no attachments and no record.
		return sendMailNotification(to, subject, content, null, "text/plain");
	}

	public String sendMailNotification(String to, String subject, String content, String cc, String contentType) throws Exception
	{
		return sendMailNotification(null, to, subject, content, cc, null, contentType, null, null, null, null, null, null, null, false);
	}

	/** Sends a mail with the files at the given paths attached under their own names. */
	public String sendMailNotification(String to, String subject, String content, String cc, String contentType, List<?> attachmentNames) throws Exception
	{
		List<String> names = new ArrayList<>();
		List<ByteArrayOutputStream> files = new ArrayList<>();
		// Each path is read wholly into memory; a file that cannot be read throws and stops the
		// send before any message is built.
		for (Object name : attachmentNames != null ? attachmentNames : new ArrayList<>())
		{
			File path = new File(String.valueOf(name));
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			file.write(Files.readAllBytes(path.toPath()));
			names.add(path.getName());
			files.add(file);
		}
		// The file names become the attachment names as they are, with no extension added, since
		// attachmentType is null.
		return sendMailNotification(null, to, subject, content, cc, null, contentType, names, files, null, null, null, null, null, false);
	}

	/**
	 * Sends a mail through the outgoing server of the settings, with optional attachments (names,
	 * and ByteArrayOutputStream contents, of the given extension); when asked, records it as a
	 * notification of the module. Returns the message id, or null when there is no outgoing server
	 * or no recipient.
	 */
	public String sendMailNotification(String from, String to, String subject, String content, String cc, String bcc, String contentType, List<?> attachmentNames, List<?> attachments, String attachmentType, String replyTo, Object headers, String module, Long moduleId, boolean record) throws Exception
	{
		// A blank recipient or an unconfigured outgoing server returns null before any setting is
		// read.
		if (to == null || to.trim().isEmpty() || !ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
		{
			return null;
		}
		GlobalConfigUtil settings = GlobalConfigUtil.getInstance();
		String sender = from != null ? from : settings.getGlobalConfigValue("SENDER_ADDRESS", "MAIL", "servicedesk@localhost");
		// Generated up front so that the same value goes into the header, is recorded and is
		// returned.
		String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
		Properties props = new Properties();
		props.put("mail.smtp.host", settings.getGlobalConfigValue("SMTP_SERVER", "MAIL"));
		props.put("mail.smtp.port", settings.getGlobalConfigValue("SMTP_PORT", "MAIL", "25"));
		// Overriding updateMessageID keeps JavaMail from replacing the header with its own id when
		// the message is saved before sending.
		MimeMessage mail = new MimeMessage(Session.getInstance(props))
		{
			@Override
			protected void updateMessageID() throws MessagingException
			{
				setHeader("Message-ID", messageId);
			}
		};
		mail.setFrom(new InternetAddress(sender));
		// Semicolons become commas, so lists written either way parse as several addresses:
		// "a@x;b@y" gives two recipients.
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
		if (cc != null && !cc.trim().isEmpty())
		{
			mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc.replace(';', ',')));
		}
		if (bcc != null && !bcc.trim().isEmpty())
		{
			mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc.replace(';', ',')));
		}
		if (replyTo != null)
		{
			mail.setReplyTo(InternetAddress.parse(replyTo));
		}
		mail.setSubject(subject, "UTF-8");
		mail.setSentDate(new Date());
		// The charset is always appended: text/html becomes "text/html; charset=UTF-8", and a null
		// type becomes "text/plain; charset=UTF-8".
		String type = (contentType != null ? contentType : "text/plain") + "; charset=UTF-8";
		if (attachments == null || attachments.isEmpty())
		{
			mail.setContent(content, type);
		}
		else
		{
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(content, type);
			parts.addBodyPart(text);
			for (int i = 0; i < attachments.size(); i++)
			{
				// A ByteArrayOutputStream attachment gives its bytes; any other object is sent as
				// the UTF-8 bytes of its text.
				byte[] bytes = attachments.get(i) instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) attachments.get(i)).toByteArray() : String.valueOf(attachments.get(i)).getBytes(StandardCharsets.UTF_8);
				MimeBodyPart file = new MimeBodyPart();
				file.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, "application/octet-stream")));
				// A missing name falls back to "attachment" plus the index: with attachmentType
				// pdf, a second unnamed file is named attachment1.pdf.
				file.setFileName((attachmentNames != null && i < attachmentNames.size() ? String.valueOf(attachmentNames.get(i)) : "attachment" + i) + (attachmentType != null ? "." + attachmentType : ""));
				parts.addBodyPart(file);
			}
			mail.setContent(parts);
		}
		// Transport.send saves the message and throws MessagingException on failure, so a failed
		// send records nothing.
		Transport.send(mail);
		if (record)
		{
			// The record has no recipient id, and the module is passed both as the notification
			// type and as the module.
			populateNotificationTable(null, null, subject, content, module, messageId, to, cc, null, null, module);
		}
		LOGGER.log(Level.FINE, "Mail {0} sent to {1}", new Object[] {messageId, to});
		return messageId;
	}

	/** The notification template (NotificationContent row) of that id. */
	public DataObject getNotificationDetails(Long notificationContentId) throws Exception
	{
		// Same lookup as the type overload, but by the template's primary key.
		return ResourcesUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationContentId, QueryConstants.EQUAL));
	}

	/** A DataObject's values for a template: $TABLE.COLUMN from the first row of each of its tables. */
	private Map<String, Object> getTemplateValues(DataObject data) throws Exception
	{
		Map<String, Object> values = new java.util.HashMap<>();
		for (String table : data.getTableNames())
		{
			com.adventnet.persistence.Row row = data.getFirstRow(table);
			for (String column : row.getColumns())
			{
				// Keys carry no $, because getNotificationContent adds it: column C of table T
				// fills placeholder $T.C.
				values.put(table + "." + column, row.get(column));
			}
		}
		return values;
	}
}
