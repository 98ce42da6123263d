/*
 * Delivers watchdog events by email through JavaMail. Settings come either from the persisted
 * ConfigSession at startup or from a MailConfig passed to setConfiguration, which also persists
 * them. Both paths fill the properties field and then build the session through createSession.
 * sendMail picks recipients from the server's persons by each person's event threshold and role,
 * builds the message on the caller's thread, and hands only the transport to a single worker
 * thread. After shutdown, further sends are rejected and logged.
 */
package psi.bioreactor.server.watchdog;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.config.MailConfig;
import psi.bioreactor.core.watchdog.WatchDogEvent;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.authentication.AuthenticationImpl;
import psi.bioreactor.server.authentication.PersonImpl;

public class SendMail {
	private static final Logger logger = Logger.getLogger(SendMail.class.getName());
	/**
	 * Four hours (14,400,000 ms), the minimum gap between repeated "not configured" warnings from
	 * checkSession.
	 */
	private static final int CHECK_LOG_PERIOD_MS = 4 * 60 * 60 * 1000;
	/**
	 * Both timeouts are one minute and apply when the config holds no value. A negative configured
	 * value leaves the JavaMail key unset.
	 */
	private static final int CONNECT_TIMEOUT_MS = 60 * 1000;
	private static final int IO_TIMEOUT_MS = 60 * 1000;

	private static final String MAIL_PROTOCOL = "smtp";

	private static final String MAIL_HOST = "smtp.mail.example";
	private static final String MAIL_PORT = "587";

	private static final String PWD = "PASSWORD_PLACEHOLDER";

	private static final String PROLOG = "Hello,\n\n";
	private static final String EPILOG = "\n\nRegards,\nYour bioreactor server";

	private Session session;
	/**
	 * Time of the last logged configuration warning. Each successful check resets it to 0, so the
	 * next failure is logged at once.
	 */
	private long lastCheckLogMs;
	private Properties properties;
	/**
	 * One worker thread, so messages are transmitted one at a time in submission order and the
	 * caller never waits for the SMTP exchange.
	 */
	private ExecutorService service = Executors.newSingleThreadExecutor();

	public void shutdown() {
		service.shutdownNow();
	}

	public void startup() {
		ConfigSession cfg = ConfigSession.getInstance();
		loadConfiguration(cfg);
	}

	/**
	 * Returns null while no session exists, that is before a usable configuration has been applied
	 * or after the template was set to "none".
	 */
	public MailConfig getConfiguration() {
		Properties props;
		synchronized (this) {
			if (session == null) {
				return null;
			}
			props = session.getProperties();
		}
		MailConfig mailCfg = new MailConfig();
		mailCfg.put("template", props.get("mail.template"));

		String protocol = (String) props.get("mail.transport.protocol");
		mailCfg.put("transport.protocol", protocol);
		mailCfg.put("host", props.get("mail." + protocol + ".host"));
		mailCfg.put("port", props.get("mail." + protocol + ".port"));
		mailCfg.put("auth", props.get("mail." + protocol + ".auth"));
		mailCfg.put("user", props.get("mail." + protocol + ".user"));
		mailCfg.put("pwd", props.get("mail." + protocol + ".pwd"));
		mailCfg.put("connectiontimeout", props.get("mail." + protocol + ".connectiontimeout"));
		mailCfg.put("timeout", props.get("mail." + protocol + ".timeout"));
		mailCfg.put("smtp.starttls.enable", props.get("mail." + protocol + ".starttls.enable"));

		return mailCfg;
	}

	/**
	 * Writes each value both to the in-memory properties and to the persisted configuration, so
	 * the two stay in step.
	 */
	private void putProp(Properties props, ConfigSession cfg, String key, Object val) {
		props.put(key, val);
		cfg.setProperty(key, val, false);
	}

	/**
	 * Stores the mail configuration and creates mail session.
	 *
	 * @param mailCfg the mail config
	 */
	public void setConfiguration(MailConfig mailCfg) {
		properties = new Properties();
		ConfigSession cfg = ConfigSession.getInstance();

		String template = mailCfg.get("template", "none");
		putProp(properties, cfg, "mail.template", template.trim());
		String protocol = mailCfg.get("transport.protocol", MAIL_PROTOCOL).trim();
		putProp(properties, cfg, "mail.transport.protocol", protocol);
		String host = mailCfg.get("host", MAIL_HOST);
		putProp(properties, cfg, "mail." + protocol + ".host", host.trim());
		String port = mailCfg.get("port", MAIL_PORT);
		putProp(properties, cfg, "mail." + protocol + ".port", port.trim());
		boolean doAuth = mailCfg.getBool("auth", true);
		putProp(properties, cfg, "mail." + protocol + ".auth", doAuth);
		boolean doStartTls = mailCfg.getBool("smtp.starttls.enable", true);
		putProp(properties, cfg, "mail." + protocol + ".starttls.enable", doStartTls);
		// Sendpartial is not persisted, and loadConfiguration adds it again. It lets delivery go
		// on to the valid addresses when some are rejected.
		properties.put("mail." + protocol + ".sendpartial", true);
		int connectTimeout = mailCfg.getInt("connectiontimeout", CONNECT_TIMEOUT_MS);
		if (connectTimeout >= 0) {
			putProp(properties, cfg, "mail." + protocol + ".connectiontimeout", connectTimeout);
		}
		int timeout = mailCfg.getInt("timeout", IO_TIMEOUT_MS);
		if (timeout >= 0) {
			putProp(properties, cfg, "mail." + protocol + ".timeout", timeout);
		}
		String user = mailCfg.get("user", "");
		putProp(properties, cfg, "mail." + protocol + ".user", user.trim());
		String pwd = mailCfg.get("pwd", "");
		putProp(properties, cfg, "mail." + protocol + ".pwd", pwd.trim());

		// Saves first, then forces a new session, so the next message uses the new values instead
		// of the cached session.
		cfg.saveSession();
		checkSession(true);
	}

	/**
	 * Wraps createSession for callers that only need a yes or no. A not-configured state is logged
	 * at most once every four hours: a first failure logs, and a second one an hour later stays
	 * silent. Other errors are logged every time, with their stack trace.
	 */
	private boolean checkSession(boolean force) {
		try {
			createSession(force);
			lastCheckLogMs = 0;
			return true;
		} catch (IllegalStateException ex) {
			long t = System.currentTimeMillis();
			if (t - lastCheckLogMs > CHECK_LOG_PERIOD_MS) {
				logger.warning("Mail: " + ex.getMessage());
				lastCheckLogMs = t;
			}
			return false;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error creating mail session", ex );
			return false;
		}
	}

	/**
	 * Leaves properties empty when no protocol was ever stored. The first sendMail then finds the
	 * default template "none" in createSession and returns without sending.
	 */
	private void loadConfiguration(ConfigSession cfg) {
		properties = new Properties();
		String protocol = cfg.getProperty("mail.transport.protocol", null);
		if (protocol == null) {
			return;
		}
		String template = cfg.getProperty("mail.template", "none");
		properties.put("mail.template", template);
		properties.put("mail.transport.protocol", protocol);

		String host = cfg.getProperty("mail." + protocol + ".host", MAIL_HOST);
		properties.put("mail." + protocol + ".host", host.trim());
		String port = cfg.getProperty("mail." + protocol + ".port", MAIL_PORT);
		properties.put("mail." + protocol + ".port", port.trim());
		boolean doAuth = cfg.getBoolProperty("mail." + protocol + ".auth", true);
		properties.put("mail." + protocol + ".auth", doAuth);
		boolean doStartTls = cfg.getBoolProperty("mail." + protocol + ".starttls.enable", true);
		properties.put("mail." + protocol + ".starttls.enable", doStartTls);
		properties.put("mail." + protocol + ".sendpartial", true);
		int connectTimeout = cfg.getIntProperty("mail." + protocol + ".connectiontimeout", CONNECT_TIMEOUT_MS);
		if (connectTimeout >= 0) {
			properties.put("mail." + protocol + ".connectiontimeout", connectTimeout);
		}
		int timeout = cfg.getIntProperty("mail." + protocol + ".timeout", IO_TIMEOUT_MS);
		if (timeout >= 0) {
			properties.put("mail." + protocol + ".timeout", timeout);
		}
		String user = cfg.getProperty("mail." + protocol + ".user", "");
		properties.put("mail." + protocol + ".user", user.trim());
		String pwd = cfg.getProperty("mail." + protocol + ".pwd", "");
		properties.put("mail." + protocol + ".pwd", pwd.trim());
		checkSession( true );
	}

	/** create new mailing session if none is created, or if force == true in that case it uses
	updated values of properties to create the new session.

	@param force true - always reload session properties to new object,
	false - reload session properties only if there is no such object
	@throws IllegalStateException if not configured
	@throws Exception when invalid session configuration
	*/
	private synchronized void createSession(boolean force)
		throws IllegalStateException, Exception 
	{
		// Without force an existing session is reused, so sendMail does not rebuild it for every
		// event.
		if (session != null && !force) {
			return;
		}
		if (properties == null) {
			throw new IllegalStateException("No mail properties configured");
		}
		Authenticator auth = null;
		String template = properties.getProperty("mail.template", "none");
		if ("none".equals(template)) {
			// Clearing the session makes getConfiguration return null, and every later send fails
			// the check until a new configuration arrives.
			this.session = null;
			throw new IllegalStateException("Not configured");
		}
		String protocol = properties.getProperty("mail.transport.protocol", null);
		if (protocol == null) {
			this.session = null;
			throw new IllegalStateException("Not configured");
		}
		// stored as a Boolean, which getProperty does not return
		boolean doAuth = Boolean.parseBoolean(String.valueOf(properties.getOrDefault("mail." + protocol + ".auth", "true")));
		if (doAuth) {
			String user = properties.getProperty("mail." + protocol + ".user");
			String pwd = properties.getProperty("mail." + protocol + ".pwd", PWD);
			auth = new SMTPAuthenticator(user, pwd);
		}
		// Session.getInstance creates a fresh, unshared session from the current properties each
		// time it is called.
		session = Session.getInstance(properties, auth);
	}

	public void sendMail( WatchDogEvent event ) {
		String body = event.message;
		if (body == null) {
			body = "";
		}
		try {
			final MimeMessage message;
			final Session mailSession;
			// The session is copied and the message created under the lock, so a concurrent
			// reconfiguration cannot swap the session halfway through.
			synchronized (this) {
				if (!checkSession(false)) {
					return;
				}
				mailSession = session;
				message = new MimeMessage(mailSession);
			}
			String user = mailSession.getProperty("mail." + mailSession.getProperty("mail.transport.protocol") + ".user");
			message.setFrom(user);
			int recipientCount = 0;
			synchronized( this ) {
				Server srv = Server.getInstance();
				AuthenticationImpl auth = (srv == null) ? null : srv.getAuthentication();
				// Holding the persons lock keeps the list stable while it is scanned.
				if (auth != null) synchronized( auth.personsSync() ) {
					for( PersonImpl person : auth.persons() ) {
						String email = person.getEmail();
						if( email == null || email.isEmpty() ) {
							continue; // cannot send if no email address of the person
						}
						// A person receives the event only when its type ranks at or above the
						// person's chosen threshold in the enum order. The role then decides TO,
						// CC or nothing.
						if (event.type.compareTo(person.getReceivedEvents()) >= 0) {
							Message.RecipientType recipientType = decideSendByRole(
								event.source, event.type, person.getRole());
							if (recipientType != null) {
								// An invalid address is skipped and logged without dropping the
								// other recipients.
								try {
									message.addRecipient(recipientType, new InternetAddress(person.getEmail()));
									recipientCount++;
								} catch (AddressException ex) {
									logger.warning("Skipping invalid email address: " + ex);
								}
							}
						}
					}
				}
			}
			if (recipientCount == 0) {
				// Types ranked above WARNING count as important and are logged at WARNING level,
				// while others appear only when FINE logging is on. Newlines become "__" so each
				// message stays on one log line.
				boolean isImportant = event.type.ordinal() > WatchDogEventType.WARNING.ordinal();
				if (isImportant || logger.isLoggable(Level.FINE)) {
					String oneLineBody = body.replace("\n", "__");
					String msg = "No email recipients configured: " + oneLineBody;
					if (isImportant) {
						logger.warning(msg);
					} else {
						logger.fine(msg);
					}
				}
				return;
			}

			Server server = Server.getInstance();
			// Without a running server the subject uses "Bioreactor" as its identifier and the
			// body gets no header.
			String serverId = (server == null) ? "Bioreactor" : server.getIP();
			String header = (server == null) ? "" : server.createEmailString() + '\n';
			message.setSubject(event.type + ": PBR Server " + serverId + ": " + event.source);
			final String content = PROLOG + header + body + EPILOG;
			message.setContent(content, "text/plain; charset=utf-8");

			// send the actual message by separate thread
			service.execute(new Runnable() {
				@Override
				public void run() {
					sendMailInt(message);
				}
			});
		} catch (RejectedExecutionException ex) {
			String oneLineBody = body.replace("\n", "__");
			logger.severe("Sending of email rejected: " + oneLineBody);

		} catch (MessagingException ex) {
			String oneLineBody = body.replace("\n", "__");
			logger.severe("Exception sending email: " + oneLineBody + ": " + ex);
		}
	}

	/**
	 * Returns TO, CC, or null when the role should get nothing for this source and type. For
	 * example, a WRITER gets a "watchdog" event only at WARNING or above, and a READER gets only
	 * "experiment" events, always as CC. Roles not listed get null.
	 */
	private Message.RecipientType decideSendByRole(
		String source, WatchDogEventType type, Role role ) 
	{
		Message.RecipientType ret = null;
		switch (role) {
			case DEVELOPER:
			case ADMIN:
				// receives all mails; as TO those from db, watchdog and upgrade and severe ones
				switch (source) {
					case "db":
					case "watchdog":
					case "upgrade":
						ret = Message.RecipientType.TO;
						break;
					default:
						if (WatchDogEventType.SEVERE.compareTo(type) <= 0) {
							ret = Message.RecipientType.TO;
						} else {
							ret = Message.RecipientType.CC;
						}
				}
				break;
			case READER:
				// receives mails from experiment as CC
				if (source.equals("experiment")) {
					ret = Message.RecipientType.CC;
				}
				break;
			case WRITER:
				// receives from experiment and device, warnings from watchdog, critical others as TO, rest as CC
				switch (source) {
					case "experiment":
					case "device":
						ret = Message.RecipientType.TO;
						break;
					case "watchdog":
						if (WatchDogEventType.WARNING.compareTo(type) <= 0) {
							ret = Message.RecipientType.TO;
						}
						break;
					default:
						if (type == WatchDogEventType.CRITICAL) {
							ret = Message.RecipientType.TO;
						} else {
							ret = Message.RecipientType.CC;
						}
				}
				break;
		default:
			break;
		}
		return ret;
	}

	private void sendMailInt(MimeMessage message) {
		String body;
		// Stays "<error>" in the log lines when the content cannot be read back as text.
		String oneLineBody = "<error>";
		try {
			body = (String) message.getContent();
			oneLineBody = body.replace("\n", "__");
		} catch (IOException | MessagingException e) {
		}
		try {
			Transport.send(message);
			logger.info("Email sent successfully: " + oneLineBody);
		} catch (SendFailedException ex) {
			logger.warning("Cannot send email to all configured recipients: "
				+ oneLineBody + ": " + ex);
		} catch (MessagingException ex) {
			logger.severe("Exception sending email: " + oneLineBody + ": " + ex);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception sending email " + oneLineBody, ex);
		}
	}

	/**
	 * Gives JavaMail the same fixed user and password whenever the server asks for authentication.
	 */
	private static class SMTPAuthenticator extends Authenticator {
		private PasswordAuthentication pa;

		SMTPAuthenticator(String user, String pwd) {
			pa = new PasswordAuthentication(user, pwd);
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return pa;
		}

	}
}
