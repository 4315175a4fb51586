/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.CLISession): an interactive shell on a
 * remote host, over Telnet (a plain socket with the Telnet option refusals) or SSH (handed on to
 * sshj: password or key login, a shell on a pseudo-terminal). syncSend writes a command and
 * collects the output until a prompt ends it or the request times out. The host key of an SSH
 * host is not checked, as the scans log in to hosts found on the network.
 */
package com.adventnet.cli;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordUtils;

public class CLISession
{
	private static final Logger LOGGER = Logger.getLogger(CLISession.class.getName());

	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	private static final int ECHO = 1, SGA = 3;

	private static boolean debug;

	private final CLIProtocolOptions options;
	private int requestTimeout = 30000;
	private String transportProviderClassName;
	private String interruptCmd = "\003";
	private String cliPrompt;

	private final StringBuilder buffer = new StringBuilder();
	private Socket socket;
	private SSHClient ssh;
	private Session session;
	private OutputStream out;
	private Thread reader;
	private Semaphore permits;
	private volatile boolean closed;

	public CLISession(CLIProtocolOptions options)
	{
		this.options = options;
	}

	public static void setDebug(boolean debug)
	{
		CLISession.debug = debug;
	}

	/** Logs in and waits for the first prompt; IOException when the host refuses or the login fails. */
	public void open() throws IOException
	{
		permits = CLIResourceManager.getInstance().permits();
		try
		{
			if (!CLIResourceManager.getInstance().acquire(permits, requestTimeout))
			{
				permits = null;
				throw new IOException("Too many CLI sessions open");
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			throw new IOException(ex.getMessage(), ex);
		}
		try
		{
			if (options instanceof SshProtocolOptionsImpl)
			{
				openSsh((SshProtocolOptionsImpl) options);
				readUntil(options.getPromptList(), requestTimeout, true);
			}
			else
			{
				openTelnet((TelnetProtocolOptionsImpl) options);
			}
		}
		catch (IOException | RuntimeException ex)
		{
			close();
			throw ex instanceof IOException ? (IOException) ex : new IOException(ex.getMessage(), ex);
		}
	}

	private void openSsh(SshProtocolOptionsImpl ssh) throws IOException
	{
		this.ssh = new SSHClient();
		this.ssh.addHostKeyVerifier(new PromiscuousVerifier());
		this.ssh.setConnectTimeout(requestTimeout);
		this.ssh.setTimeout(requestTimeout);
		this.ssh.connect(ssh.getRemoteHost(), ssh.getRemotePort());
		if (ssh.getPrivateKeyData() != null)
		{
			String passphrase = ssh.getPassword();
			KeyProvider key = this.ssh.loadKeys(new String(ssh.getPrivateKeyData(), StandardCharsets.UTF_8), null,
				passphrase == null ? null : PasswordUtils.createOneOff(passphrase.toCharArray()));
			this.ssh.authPublickey(ssh.getLoginName(), key);
		}
		else
		{
			this.ssh.authPassword(ssh.getLoginName(), ssh.getPassword());
		}
		session = this.ssh.startSession();
		session.allocateDefaultPTY();
		Session.Shell shell = session.startShell();
		out = shell.getOutputStream();
		startReader(shell.getInputStream(), false);
	}

	private void openTelnet(TelnetProtocolOptionsImpl telnet) throws IOException
	{
		socket = new Socket();
		socket.connect(new InetSocketAddress(telnet.getRemoteHost(), telnet.getRemotePort()), requestTimeout);
		out = socket.getOutputStream();
		startReader(socket.getInputStream(), true);
		if (telnet.getLoginName() != null)
		{
			readUntil(new String[] {telnet.getLoginPrompt()}, requestTimeout, true);
			write(telnet.getLoginName() + "\r\n");
			readUntil(new String[] {telnet.getPasswdPrompt()}, requestTimeout, true);
			write((telnet.getPassword() == null ? "" : telnet.getPassword()) + "\r\n");
		}
		String afterLogin = readUntil(telnet.getPromptList(), requestTimeout, true);
		if (afterLogin.toLowerCase().contains("incorrect") || afterLogin.toLowerCase().contains("failed"))
		{
			throw new IOException("Login incorrect");
		}
	}

	/** Reads the remote output into the buffer; on Telnet, answers option requests (only echo and go-ahead are accepted). */
	private void startReader(InputStream in, boolean telnet)
	{
		reader = new Thread(() ->
		{
			try
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				int b;
				while (!closed && (b = in.read()) >= 0)
				{
					if (telnet && b == IAC)
					{
						int command = in.read();
						if (command == DO || command == DONT || command == WILL || command == WONT)
						{
							int option = in.read();
							if (command == DO)
							{
								write(new byte[] {(byte) IAC, (byte) WONT, (byte) option});
							}
							else if (command == WILL)
							{
								boolean accept = option == ECHO || option == SGA;
								write(new byte[] {(byte) IAC, (byte) (accept ? DO : DONT), (byte) option});
							}
							continue;
						}
						if (command == SB)
						{
							while ((b = in.read()) >= 0 && !(b == IAC && in.read() == SE))
							{
							}
							continue;
						}
						if (command != IAC)
						{
							continue;
						}
					}
					text.write(b);
					if (in.available() == 0)
					{
						append(text.toString(StandardCharsets.UTF_8));
						text.reset();
					}
				}
				append(text.toString(StandardCharsets.UTF_8));
			}
			catch (IOException ex)
			{
				if (!closed)
				{
					LOGGER.log(Level.FINE, "CLI session input ended", ex);
				}
			}
			finally
			{
				synchronized (buffer)
				{
					closed = true;
					buffer.notifyAll();
				}
			}
		}, "CLISession-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void append(String text)
	{
		if (text.isEmpty())
		{
			return;
		}
		if (debug)
		{
			LOGGER.log(Level.INFO, "CLI << {0}", text);
		}
		synchronized (buffer)
		{
			// Terminal control sequences (colours, bracketed paste) are no part of the output.
			buffer.append(text.replace("\r", "").replaceAll("\u001B\\[[?0-9;]*[a-zA-Z]", ""));
			buffer.notifyAll();
		}
	}

	private synchronized void write(String text) throws IOException
	{
		write(text.getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void write(byte[] bytes) throws IOException
	{
		out.write(bytes);
		out.flush();
	}

	/**
	 * Takes the output until it ends with one of the prompts (trailing blanks aside). Returns what
	 * came, and throws on timeout when failOnTimeout, else returns null.
	 */
	private String readUntil(String[] prompts, long timeoutMillis, boolean failOnTimeout) throws IOException
	{
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (buffer)
		{
			while (true)
			{
				String text = buffer.toString();
				String end = text.replaceAll("[ \t]+$", "");
				for (String prompt : prompts)
				{
					if (prompt != null && !prompt.isEmpty() && end.endsWith(prompt))
					{
						buffer.setLength(0);
						return text;
					}
				}
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0 || closed)
				{
					if (failOnTimeout)
					{
						throw new IOException(closed ? "Connection closed by " + options.getRemoteHost() : "No prompt from " + options.getRemoteHost());
					}
					return null;
				}
				try
				{
					buffer.wait(wait);
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					throw new IOException(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Sends the message's data and waits for its prompt (the message's, else the session's, else
	 * the login prompts). A wait that times out answers what had come, marked partial.
	 */
	public CLIMessage syncSend(CLIMessage message) throws IOException
	{
		String command = message.getData() == null ? "" : message.getData();
		String prompt = message.getCLIPrompt() != null ? message.getCLIPrompt() : cliPrompt;
		String[] prompts = prompt != null ? concat(prompt, options.getPromptList()) : options.getPromptList();
		long timeout = message.getRequestTimeout() > 0 ? message.getRequestTimeout() : requestTimeout;
		write(command + (message.getMessageSuffix() != null ? message.getMessageSuffix() : "\n"));
		CLIMessage response = new CLIMessage(null);
		response.setRequestTimeout((int) timeout);
		String text = readUntil(prompts, timeout, false);
		if (text == null)
		{
			synchronized (buffer)
			{
				text = buffer.toString();
				buffer.setLength(0);
			}
			response.setPartialResponse(true);
		}
		if (!message.getCommandEcho() && text.startsWith(command))
		{
			text = text.substring(command.length()).replaceFirst("^\n", "");
		}
		if (!message.getPromptEcho() && !response.getPartialResponse())
		{
			String trimmed = text.replaceAll("[ \t]+$", "");
			for (String p : prompts)
			{
				if (p != null && !p.isEmpty() && trimmed.endsWith(p))
				{
					int lineStart = trimmed.lastIndexOf('\n') + 1;
					text = trimmed.endsWith(p) && trimmed.substring(lineStart).equals(p) ? trimmed.substring(0, lineStart) : trimmed.substring(0, trimmed.length() - p.length());
					break;
				}
			}
		}
		response.setData(text);
		return response;
	}

	private static String[] concat(String first, String[] rest)
	{
		String[] all = new String[(rest == null ? 0 : rest.length) + 1];
		all[0] = first;
		if (rest != null)
		{
			System.arraycopy(rest, 0, all, 1, rest.length);
		}
		return all;
	}

	public void close() throws IOException
	{
		closed = true;
		try
		{
			if (session != null)
			{
				session.close();
			}
			if (ssh != null)
			{
				ssh.disconnect();
			}
			if (socket != null)
			{
				socket.close();
			}
		}
		finally
		{
			if (permits != null)
			{
				permits.release();
				permits = null;
			}
		}
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	/** Milliseconds to wait for a prompt. */
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/** Kept for the callers; the transport follows the options (Telnet or SSH). */
	public void setTransportProviderClassName(String transportProviderClassName)
	{
		this.transportProviderClassName = transportProviderClassName;
	}

	public String getTransportProviderClassName()
	{
		return transportProviderClassName;
	}

	/** The text that interrupts a running command. */
	public void setInterruptCmd(String interruptCmd)
	{
		this.interruptCmd = interruptCmd;
	}

	/** Sends the interrupt text. */
	public void interrupt() throws IOException
	{
		write(interruptCmd);
	}

	public void setCLIPrompt(String cliPrompt)
	{
		this.cliPrompt = cliPrompt;
	}

	public String getCLIPrompt()
	{
		return cliPrompt;
	}
}
