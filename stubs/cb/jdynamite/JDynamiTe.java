/*
 * Stand-in for the JDynamiTe HTML template engine (cb.jdynamite.JDynamiTe; no Maven Central
 * artifact): a template file with variables {NAME} and repeatable blocks between
 * "<!-- BEGIN DYNAMIC BLOCK: name -->" and "<!-- END DYNAMIC BLOCK: name -->". parseDynElem adds
 * one filled copy of a block, parse fills the whole document (each block replaced by its copies),
 * toString gives the result. Variables never set are left empty.
 */
package cb.jdynamite;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDynamiTe
{
	private static final Pattern BLOCK = Pattern.compile("<!--\\s*BEGIN DYNAMIC BLOCK:\\s*([\\w.-]+)\\s*-->(.*?)<!--\\s*END DYNAMIC BLOCK:\\s*\\1\\s*-->", Pattern.DOTALL);
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.-]+)\\}");

	private String template = "";
	private final Map<String, String> variables = new HashMap<>();
	private final Map<String, String> blocks = new HashMap<>();
	private final Map<String, StringBuilder> filled = new HashMap<>();
	private String result = "";

	public void setInput(String fileName) throws IOException
	{
		template = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		Matcher m = BLOCK.matcher(template);
		while (m.find())
		{
			blocks.put(m.group(1), m.group(2));
		}
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	public void parseDynElem(String blockName)
	{
		String block = blocks.get(blockName);
		if (block != null)
		{
			filled.computeIfAbsent(blockName, k -> new StringBuilder()).append(fill(block));
		}
	}

	public void parse()
	{
		Matcher m = BLOCK.matcher(template);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find())
		{
			sb.append(fill(template.substring(last, m.start())));
			StringBuilder copies = filled.get(m.group(1));
			sb.append(copies == null ? "" : copies);
			last = m.end();
		}
		sb.append(fill(template.substring(last)));
		result = sb.toString();
	}

	private String fill(String text)
	{
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			String value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return result;
	}
}
