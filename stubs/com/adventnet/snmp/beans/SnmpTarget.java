/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.beans.SnmpTarget): one agent and the
 * identifiers to ask it for, handing each request on to SNMP4J. Versions: 0 = v1, 1 = v2c,
 * 3 = v3 (USM; auth 21 MD5, 22 SHA, 23 SHA-256, 24 SHA-512; priv 50 DES, 49 AES-128, 48 AES-192,
 * 47 AES-256). A failed request answers null and leaves getErrorCode/getErrorString set.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTarget
{
	private static final SnmpEngineTable ENGINES = new SnmpEngineTable();
	private static final USMUserTable USERS = new USMUserTable();

	/** Longest table walk, in rows. */
	private static final int MAX_ROWS = 10000;

	private String targetHost = "localhost";
	private int targetPort = 161;
	private int retries = 0;
	private int timeout = 5;
	private String community = "public";
	private int snmpVersion = 0;
	private String principal;
	private int authProtocol;
	private String authPassword;
	private int privProtocol;
	private String privPassword;
	private String contextName;
	private boolean attemptPartial;
	private SnmpOID[] oidList = new SnmpOID[0];
	private int errorCode;
	private String errorString;

	public static boolean isInSubTree(SnmpOID root, SnmpOID oid)
	{
		return oid != null && root != null && oid.toOID().startsWith(root.toOID());
	}

	/** Learns the agent's engine id for SNMPv3: 0 when known, -1 when the agent does not answer. */
	public int create_v3_tables()
	{
		try (Snmp snmp = open())
		{
			byte[] engineId = snmp.discoverAuthoritativeEngineID(address(), timeout * 1000L);
			if (engineId == null)
			{
				return fail(-1, "No SNMPv3 engine answered at " + targetHost + ":" + targetPort);
			}
			ENGINES.addEntry(new SnmpEngineEntry(targetHost, targetPort, engineId));
			if (principal != null)
			{
				USERS.addEntry(new USMUserEntry(principal.getBytes(), engineId, targetHost));
			}
			return 0;
		}
		catch (IOException ex)
		{
			return fail(-1, ex.getMessage());
		}
	}

	public String snmpGet()
	{
		SnmpVar value = oidList.length == 0 ? null : snmpGet(oidList[0]);
		return value == null ? null : value.toString();
	}

	public SnmpVar snmpGet(SnmpOID oid)
	{
		SnmpVar[] values = snmpGetList(new SnmpOID[] {oid});
		return values == null ? null : values[0];
	}

	/** GET of every identifier; null on an error or no answer. */
	public SnmpVar[] snmpGetList(SnmpOID[] oids)
	{
		List<? extends VariableBinding> bindings = request(PDU.GET, oids);
		if (bindings == null)
		{
			return null;
		}
		SnmpVar[] values = new SnmpVar[bindings.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = SnmpVar.of(bindings.get(i).getVariable());
		}
		return values;
	}

	public SnmpVarBind snmpGetVariableBinding()
	{
		List<? extends VariableBinding> bindings = oidList.length == 0 ? null : request(PDU.GET, new SnmpOID[] {oidList[0]});
		return bindings == null ? null : new SnmpVarBind(bindings.get(0));
	}

	/** GETNEXT of the first identifier, which then moves on to the one answered. */
	public String snmpGetNext()
	{
		List<? extends VariableBinding> bindings = oidList.length == 0 ? null : request(PDU.GETNEXT, new SnmpOID[] {oidList[0]});
		if (bindings == null)
		{
			return null;
		}
		oidList[0] = new SnmpOID(bindings.get(0).getOid());
		return SnmpVar.of(bindings.get(0).getVariable()).toString();
	}

	/**
	 * Walks the columns of the identifier list: one row per index of the first column, each with
	 * the value of every column at that index (NULL where the agent has none). Null when the
	 * first column has no rows.
	 */
	public SnmpVarBind[][] snmpGetAllVariableBindings()
	{
		if (oidList.length == 0)
		{
			return null;
		}
		List<Map<OID, VariableBinding>> columns = new ArrayList<>();
		for (SnmpOID column : oidList)
		{
			// an entry of the list left empty is a column with no values
			Map<OID, VariableBinding> rows = column == null ? new java.util.LinkedHashMap<OID, VariableBinding>() : walk(column.toOID());
			if (rows == null)
			{
				return null;
			}
			columns.add(rows);
		}
		if (columns.get(0).isEmpty())
		{
			return null;
		}
		SnmpVarBind[][] table = new SnmpVarBind[columns.get(0).size()][oidList.length];
		int row = 0;
		for (OID index : columns.get(0).keySet())
		{
			for (int c = 0; c < oidList.length; c++)
			{
				VariableBinding binding = columns.get(c).get(index);
				if (oidList[c] == null)
				{
					continue;
				}
				if (binding == null)
				{
					OID oid = new OID(oidList[c].toOID());
					oid.append(index);
					binding = new VariableBinding(oid, Null.noSuchInstance);
				}
				table[row][c] = new SnmpVarBind(binding);
			}
			row++;
		}
		return table;
	}

	/** The rows of one column by index (the identifier after the column's), in agent order. */
	private Map<OID, VariableBinding> walk(OID column)
	{
		Map<OID, VariableBinding> rows = new LinkedHashMap<>();
		SnmpOID next = new SnmpOID(column);
		while (rows.size() < MAX_ROWS)
		{
			List<? extends VariableBinding> bindings = request(PDU.GETNEXT, new SnmpOID[] {next});
			if (bindings == null)
			{
				return rows.isEmpty() && errorCode != 0 ? null : rows;
			}
			VariableBinding binding = bindings.get(0);
			if (!binding.getOid().startsWith(column) || binding.getVariable().isException())
			{
				break;
			}
			rows.put(new OID(binding.getOid().getValue(), column.size(), binding.getOid().size() - column.size()), binding);
			next = new SnmpOID(binding.getOid());
		}
		return rows;
	}

	private List<? extends VariableBinding> request(int type, SnmpOID[] oids)
	{
		errorCode = 0;
		errorString = null;
		try (Snmp snmp = open())
		{
			PDU pdu = snmpVersion == 3 ? new ScopedPDU() : new PDU();
			pdu.setType(type);
			if (snmpVersion == 3 && contextName != null)
			{
				((ScopedPDU) pdu).setContextName(new OctetString(contextName));
			}
			for (SnmpOID oid : oids)
			{
				pdu.add(new VariableBinding(oid.toOID()));
			}
			ResponseEvent<UdpAddress> event = snmp.send(pdu, target(snmp));
			PDU response = event.getResponse();
			if (response == null)
			{
				fail(-1, event.getError() != null ? event.getError().getMessage() : "Request timed out to " + targetHost);
				return null;
			}
			if (response.getErrorStatus() != PDU.noError)
			{
				fail(response.getErrorStatus(), response.getErrorStatusText());
				return null;
			}
			if (type == PDU.GET && !attemptPartial && response.getVariableBindings().stream().anyMatch(b -> b.getVariable().isException()))
			{
				fail(PDU.noSuchName, "No such object");
				return null;
			}
			return response.getVariableBindings();
		}
		catch (IOException ex)
		{
			fail(-1, ex.getMessage());
			return null;
		}
	}

	private AbstractTarget<UdpAddress> target(Snmp snmp) throws IOException
	{
		AbstractTarget<UdpAddress> target;
		if (snmpVersion == 3)
		{
			OctetString user = new OctetString(principal);
			OID auth = authPassword == null ? null : authProtocolId();
			OID priv = privPassword == null || auth == null ? null : privProtocolId();
			snmp.getUSM().addUser(user, new UsmUser(user, auth, auth == null ? null : new OctetString(authPassword), priv, priv == null ? null : new OctetString(privPassword)));
			UserTarget<UdpAddress> userTarget = new UserTarget<>();
			userTarget.setSecurityName(user);
			userTarget.setSecurityLevel(priv != null ? SecurityLevel.AUTH_PRIV : auth != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
			userTarget.setVersion(SnmpConstants.version3);
			target = userTarget;
		}
		else
		{
			CommunityTarget<UdpAddress> communityTarget = new CommunityTarget<>();
			communityTarget.setCommunity(new OctetString(community));
			communityTarget.setVersion(snmpVersion == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
			target = communityTarget;
		}
		target.setAddress(address());
		target.setRetries(retries);
		target.setTimeout(timeout * 1000L);
		return target;
	}

	private UdpAddress address() throws IOException
	{
		return new UdpAddress(InetAddress.getByName(targetHost), targetPort);
	}

	private OID authProtocolId()
	{
		switch (authProtocol)
		{
			case 21: return AuthMD5.ID;
			case 23: return AuthHMAC192SHA256.ID;
			case 24: return AuthHMAC384SHA512.ID;
			default: return AuthSHA.ID;
		}
	}

	private OID privProtocolId()
	{
		switch (privProtocol)
		{
			case 50: return PrivDES.ID;
			case 48: return PrivAES192.ID;
			case 47: return PrivAES256.ID;
			default: return PrivAES128.ID;
		}
	}

	private static Snmp open() throws IOException
	{
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		// SNMP4J leaves out the older MD5, SHA-1 and DES by default; devices still use them.
		SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
		protocols.addAuthenticationProtocol(new AuthMD5());
		protocols.addAuthenticationProtocol(new AuthSHA());
		protocols.addPrivacyProtocol(new PrivDES());
		USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		snmp.listen();
		return snmp;
	}

	private int fail(int code, String message)
	{
		errorCode = code;
		errorString = message;
		return code;
	}

	public SnmpEngineTable getSnmpEngineTable()
	{
		return ENGINES;
	}

	public USMUserTable getUSMTable()
	{
		return USERS;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public String getTargetHost()
	{
		return targetHost;
	}

	public void setTargetHost(String targetHost)
	{
		this.targetHost = targetHost;
	}

	public int getTargetPort()
	{
		return targetPort;
	}

	public void setTargetPort(int targetPort)
	{
		this.targetPort = targetPort;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	/** Seconds to wait for an answer. */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setCommunity(String community)
	{
		this.community = community;
	}

	public int getSnmpVersion()
	{
		return snmpVersion;
	}

	public void setSnmpVersion(int snmpVersion)
	{
		this.snmpVersion = snmpVersion;
	}

	public String getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(String principal)
	{
		this.principal = principal;
	}

	public void setAuthProtocol(int authProtocol)
	{
		this.authProtocol = authProtocol;
	}

	public void setAuthPassword(String authPassword)
	{
		this.authPassword = authPassword;
	}

	public void setPrivProtocol(int privProtocol)
	{
		this.privProtocol = privProtocol;
	}

	public void setPrivPassword(String privPassword)
	{
		this.privPassword = privPassword;
	}

	public void setContextName(String contextName)
	{
		this.contextName = contextName;
	}

	/** Whether a GET of several identifiers keeps the values it got when some are missing. */
	public void setAttemptPartial(boolean attemptPartial)
	{
		this.attemptPartial = attemptPartial;
	}

	public SnmpOID getSnmpOID()
	{
		return oidList.length == 0 ? null : oidList[0];
	}

	public void setSnmpOID(SnmpOID oid)
	{
		this.oidList = new SnmpOID[] {oid};
	}

	public SnmpOID[] getSnmpOIDList()
	{
		return oidList;
	}

	public void setSnmpOIDList(SnmpOID[] oidList)
	{
		this.oidList = oidList.clone();
	}
}
