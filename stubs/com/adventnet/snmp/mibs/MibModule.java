/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.mibs.MibModule): one MIB module read
 * from its file. The parse is plain: it reads the module's OBJECT IDENTIFIER, OBJECT-TYPE,
 * MODULE-IDENTITY, OBJECT-IDENTITY, NOTIFICATION-TYPE, TRAP-TYPE and TEXTUAL-CONVENTION
 * definitions with their SYNTAX, ACCESS / MAX-ACCESS, STATUS, DESCRIPTION and INDEX / AUGMENTS
 * clauses, and places each node under the parent its value names (a node of this module, of a
 * module loaded before, or a standard node iso ... enterprises). Other constructs are skipped.
 * The modules it imports from are loaded first (see MibOperations).
 */
package com.adventnet.snmp.mibs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MibModule
{
	private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|::=|[{}(),;]|[^\\s{}(),;\"]+");
	private static final Set<String> CLAUSES = Set.of("SYNTAX", "UNITS", "ACCESS", "MAX-ACCESS", "MIN-ACCESS", "STATUS", "DESCRIPTION", "REFERENCE", "INDEX", "AUGMENTS", "DEFVAL",
		"DISPLAY-HINT", "OBJECTS", "ENTERPRISE", "VARIABLES", "LAST-UPDATED", "ORGANIZATION", "CONTACT-INFO", "REVISION", "::=");
	private static final Set<String> NODE_MACROS = Set.of("OBJECT-TYPE", "MODULE-IDENTITY", "OBJECT-IDENTITY", "NOTIFICATION-TYPE", "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE");

	private final String name;
	private final Map<String, MibNode> nodes = new LinkedHashMap<>();
	private final List<MibTC> tcs = new ArrayList<>();
	private final List<MibTrap> traps = new ArrayList<>();

	private MibModule(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public MibNode getMibNodeByName(String label)
	{
		return nodes.get(label);
	}

	Iterable<MibNode> nodes()
	{
		return nodes.values();
	}

	/** The module's nodes whose parent it does not define itself. */
	public Vector getRootNodes()
	{
		Vector<MibNode> roots = new Vector<>();
		for (MibNode node : nodes.values())
		{
			if (node.getParent() == null || !nodes.containsKey(node.getParent().getLabel()))
			{
				roots.add(node);
			}
		}
		return roots;
	}

	public Enumeration getDefinedTCs()
	{
		return Collections.enumeration(tcs);
	}

	public Enumeration getDefinedTraps()
	{
		return Collections.enumeration(traps);
	}

	/** Parses the module text; outside names (parents, imports) are looked up with the function. */
	static MibModule parse(String text, Function<String, MibNode> outside)
	{
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(stripComments(text));
		while (m.find())
		{
			tokens.add(m.group());
		}
		MibModule module = new MibModule(tokens.isEmpty() ? "" : tokens.get(0));
		for (int i = 1; i < tokens.size() - 1; i++)
		{
			String word = tokens.get(i);
			if (word.equals("::=") && tokens.get(i + 1).equals("TEXTUAL-CONVENTION"))
			{
				Map<String, String> clauses = clauses(tokens, i + 2, true);
				module.tcs.add(new MibTC(tokens.get(i - 1), new LeafSyntax(clauses.get("SYNTAX")), clauses.get("STATUS"), clauses.get("DESCRIPTION")));
				continue;
			}
			boolean objectIdentifier = word.equals("OBJECT") && i + 2 < tokens.size() && tokens.get(i + 1).equals("IDENTIFIER") && tokens.get(i + 2).equals("::=");
			String label = tokens.get(i - 1);
			if ((!objectIdentifier && !NODE_MACROS.contains(word) && !word.equals("TRAP-TYPE")) || !Character.isLowerCase(label.charAt(0)))
			{
				continue;
			}
			Map<String, String> clauses = clauses(tokens, objectIdentifier ? i + 2 : i + 1, false);
			if (word.equals("TRAP-TYPE"))
			{
				module.traps.add(new MibTrap(label, clauses.get("ENTERPRISE"), clauses.get("DESCRIPTION")));
				continue;
			}
			// the value { parent number } (or { parent name(number) })
			String[] value = clauses.getOrDefault("::=", "").replaceAll("[{}]", " ").trim().split("\\s+");
			String number = value[value.length - 1].replaceAll(".*\\((\\d+)\\)$", "$1");
			MibNode parent = module.nodes.containsKey(value[0]) ? module.nodes.get(value[0]) : outside.apply(value[0]);
			if (parent == null || value.length < 2 || !number.matches("\\d+"))
			{
				continue;
			}
			MibNode node = new MibNode(label, parent, Integer.parseInt(number), false);
			Vector<String> index = null;
			if (clauses.containsKey("INDEX") || clauses.containsKey("AUGMENTS"))
			{
				index = new Vector<>();
				for (String name : clauses.getOrDefault("INDEX", "").replaceAll("[{}]|IMPLIED", "").split(","))
				{
					if (!name.isBlank())
					{
						index.add(name.trim());
					}
				}
			}
			String syntax = clauses.get("SYNTAX");
			node.define(word.equals("OBJECT-TYPE") && syntax != null ? new LeafSyntax(syntax) : null, clauses.getOrDefault("MAX-ACCESS", clauses.get("ACCESS")), clauses.get("STATUS"), clauses.get("DESCRIPTION"), index);
			module.nodes.put(label, node);
			if (word.equals("NOTIFICATION-TYPE"))
			{
				module.traps.add(new MibTrap(label, parent.getLabel(), clauses.get("DESCRIPTION")));
			}
		}
		return module;
	}

	/**
	 * The clauses of a definition, from the token after its macro name to the end of its value
	 * ("::=" up to the closing brace or the number), or, for a textual convention, up to the next
	 * definition. Strings are unquoted with their white space folded.
	 */
	private static Map<String, String> clauses(List<String> tokens, int from, boolean textualConvention)
	{
		Map<String, String> clauses = new LinkedHashMap<>();
		String key = null;
		StringBuilder value = new StringBuilder();
		int depth = 0;
		for (int i = from; i < tokens.size(); i++)
		{
			String token = tokens.get(i);
			boolean inValue = "::=".equals(key);
			if (textualConvention && depth == 0 && i + 1 < tokens.size() && (tokens.get(i + 1).equals("::=") || NODE_MACROS.contains(tokens.get(i + 1)) || tokens.get(i + 1).equals("TRAP-TYPE")
				|| (tokens.get(i + 1).equals("OBJECT") && i + 2 < tokens.size() && tokens.get(i + 2).equals("IDENTIFIER"))))
			{
				break;
			}
			if (!inValue && depth == 0 && CLAUSES.contains(token))
			{
				put(clauses, key, value);
				key = token;
				continue;
			}
			depth += token.equals("{") || token.equals("(") ? 1 : token.equals("}") || token.equals(")") ? -1 : 0;
			value.append(token.startsWith("\"") ? token.substring(1, token.length() - 1).replaceAll("\\s+", " ").trim() : token).append(' ');
			if (inValue && depth == 0)
			{
				break;
			}
		}
		put(clauses, key, value);
		return clauses;
	}

	private static void put(Map<String, String> clauses, String key, StringBuilder value)
	{
		if (key != null && !clauses.containsKey(key))
		{
			clauses.put(key, value.toString().trim().replace("( ", "(").replace(" )", ")").replace(" ,", ","));
		}
		value.setLength(0);
	}

	/** The modules named in the IMPORTS clause ("... FROM SNMPv2-SMI ..."). */
	static List<String> imports(String text)
	{
		List<String> modules = new ArrayList<>();
		Matcher section = Pattern.compile("\\bIMPORTS\\b(.*?);", Pattern.DOTALL).matcher(stripComments(text));
		if (section.find())
		{
			Matcher from = Pattern.compile("\\bFROM\\s+([\\w-]+)").matcher(section.group(1));
			while (from.find())
			{
				modules.add(from.group(1));
			}
		}
		return modules;
	}

	/** The text without its ASN.1 comments (from "--" to the line end or the next "--"), strings kept. */
	private static String stripComments(String text)
	{
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		boolean comment = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				comment = false;
			}
			else if (!quoted && c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-')
			{
				comment = !comment;
				i++;
				continue;
			}
			if (!comment)
			{
				quoted ^= c == '"';
				out.append(c);
			}
		}
		return out.toString();
	}
}
