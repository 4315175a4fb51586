/*
 * Loads the entity metadata once, on the first lookup, from the class-path index and the JSON
 * files it lists, and keeps each Entity under its name and under its plural name. Names that are
 * not in the metadata are passed on to the host's ApiInterface. Each Entity wraps its metadata
 * object and builds its Field objects from the "fields" object. Every getter reads that metadata
 * object on each call and falls back to a default when a key is missing. Handlers, transformers
 * and listeners are built by reflection from class names in the metadata, with a new instance on
 * every call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the API, from the entity metadata (the JSON files listed in
 * conf/api/entity-files.txt, one object per entity name): its names, table, fields, and the handler,
 * validator, transformer, listeners and bean class that serve it. Entities defined at run time
 * (EntityDefinition) come from the host's ApiInterface.
 */
public class Entity
{
	private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
	private static final String INDEX = "conf/api/entity-files.txt";
	/**
	 * Set last by load, after byPlural and globalListeners. All three are volatile, so a thread
	 * that sees byName non-null also sees the other two filled, which is why load and the lookups
	 * test only this map.
	 */
	private static volatile Map<String, Entity> byName;
	private static volatile Map<String, Entity> byPlural;
	private static volatile List<String> globalListeners;

	protected final String name;
	protected final JSONObject meta;
	/**
	 * Holds only this entity's own fields, keyed by field name in the order the metadata object's
	 * keySet gives; fields inherited through "base" are reached by getFieldByName, not kept here.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>();

	protected Entity(String name, JSONObject meta)
	{
		this.name = name;
		this.meta = meta != null ? meta : new JSONObject();
		JSONObject fm = this.meta.optJSONObject("fields");
		if (fm != null)
		{
			for (String fname : fm.keySet())
			{
				fields.put(fname, new Field(this, fname, fm.getJSONObject(fname)));
			}
		}
	}

	private static void load()
	{
		if (byName != null)
		{
			return;
		}
		synchronized (Entity.class)
		{
			if (byName != null)
			{
				return;
			}
			Map<String, Entity> names = new ConcurrentHashMap<>();
			Map<String, Entity> plurals = new ConcurrentHashMap<>();
			ClassLoader cl = Entity.class.getClassLoader();
			for (String file : readLines(cl, INDEX))
			{
				String text = String.join("\n", readLines(cl, "conf/api/" + file));
				// A missing file and an empty file both give empty text, so both are logged and
				// skipped while the other files still load.
				if (text.isEmpty())
				{
					LOGGER.log(Level.SEVERE, "Entity metadata file not found: {0}", file);
					continue;
				}
				// Malformed JSON throws out of load before byName is set, so every later lookup
				// tries the whole load again.
				JSONObject all = new JSONObject(text);
				for (String ename : all.keySet())
				{
					Entity e = new Entity(ename, all.getJSONObject(ename));
					// An entity name defined again in a later file replaces the earlier one, and
					// the same holds for two entities with one plural name.
					names.put(ename, e);
					plurals.put(e.getPluralName(), e);
				}
			}
			globalListeners = readLines(cl, "conf/api/global-listeners.txt");
			byPlural = plurals;
			byName = names;
		}
	}

	/**
	 * Reads a class-path resource as UTF-8 lines. A missing resource or a read failure gives an
	 * empty list, and the failure is logged. For .txt files, blank lines and lines starting with #
	 * are dropped, so the index and the listener list may carry comments.
	 */
	private static List<String> readLines(ClassLoader cl, String resource)
	{
		try (InputStream in = cl.getResourceAsStream(resource))
		{
			if (in == null)
			{
				return Collections.emptyList();
			}
			List<String> lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
			if (resource.endsWith(".txt"))
			{
				lines.removeIf(l -> l.trim().isEmpty() || l.trim().startsWith("#"));
			}
			return lines;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot read " + resource, e);
			return Collections.emptyList();
		}
	}

	/**
	 * The entity of an API name: from the metadata, else an entity defined at run time; null for an
	 * unknown name.
	 */
	public static Entity getByName(String name)
	{
		if (name == null)
		{
			return null;
		}
		load();
		Entity e = byName.get(name);
		if (e == null)
		{
			// Only reached for names the metadata lacks, so a metadata entity hides a run-time
			// entity of the same name; without a registered ApiInterface the result is null.
			ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
			e = api != null ? api.getEntityByName(name) : null;
		}
		return e;
	}

	/**
	 * The entity of a path token (its plural name, or its name).
	 */
	public static Entity getByPath(String path)
	{
		if (path == null)
		{
			return null;
		}
		load();
		// Tries the plural first, then the name, then the host: for an entity named "task" with no
		// plural_name, both "tasks" and "task" find it.
		Entity e = byPlural.get(path);
		if (e == null)
		{
			e = byName.get(path);
		}
		if (e == null)
		{
			ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
			e = api != null ? api.getEntityByPath(path) : null;
		}
		return e;
	}

	/**
	 * The entities of the metadata.
	 */
	public static List<Entity> getAllEntities()
	{
		load();
		return new ArrayList<>(byName.values());
	}

	public String getName()
	{
		return name;
	}

	public String getPluralName()
	{
		// The default plural is the name plus "s": "task" gives "tasks", while "category" gives
		// "categorys" unless the metadata sets plural_name.
		return meta.optString("plural_name", name + "s");
	}

	public String getPath()
	{
		return getPluralName();
	}

	public String getDisplayValue()
	{
		String key = meta.optString("display_key", null);
		return key != null ? SDPAPIUtil.getI18NString(key) : name;
	}

	public String getTableName()
	{
		return meta.optString("table", null);
	}

	public JSONObject getMeta()
	{
		return meta;
	}

	public Map<String, Field> getFieldMap()
	{
		return fields;
	}

	public List<Field> getFields()
	{
		return new ArrayList<>(fields.values());
	}

	public Field getFieldByName(String fieldName)
	{
		Field f = fields.get(fieldName);
		// A field not on this entity is looked up on the entity named by "base", which in turn
		// asks its own base, so inherited fields resolve through the whole chain.
		if (f == null && meta.has("base"))
		{
			Entity base = getByName(meta.getString("base"));
			f = base != null ? base.getFieldByName(fieldName) : null;
		}
		return f;
	}

	public Field getIdentifierField()
	{
		// The first field flagged "identifier" in field order wins; without one, the field named
		// "id" is used, and the result is null when that is missing too.
		for (Field f : fields.values())
		{
			if (f.isIdentifier())
			{
				return f;
			}
		}
		return fields.get("id");
	}

	/**
	 * The tables a list or a get reads: the entity's table and those of its non-collection fields.
	 */
	public List<String> getAllTablesForListView()
	{
		return getAllTables();
	}

	public List<String> getAllTablesForGetOperation()
	{
		return getAllTables();
	}

	public List<String> getAllTables()
	{
		List<String> tables = new ArrayList<>();
		// The entity table comes first, then each further table in field order. A field without
		// its own "table" reports the entity's table, and the contains check stops any table being
		// listed twice, so an entity on T with fields on T, A, T and B gives [T, A, B].
		if (getTableName() != null)
		{
			tables.add(getTableName());
		}
		for (Field f : fields.values())
		{
			String t = f.getTableName();
			// Additional-field tables are joined by their holder (UDFValueHandler.appendTableToQuery).
			if (t != null && !f.isCollection() && !f.isUDFFieldHolder() && !tables.contains(t))
			{
				tables.add(t);
			}
		}
		return tables;
	}

	public String getHistoryTable()
	{
		return meta.optString("history_table", null);
	}

	public String getHistoryDiffTable()
	{
		return meta.optString("history_diff_table", null);
	}

	public String getHistoryFKCol()
	{
		return meta.optString("history_fk_column", null);
	}

	public String getCacheKey()
	{
		return meta.optString("cache_key", null);
	}

	/**
	 * The status code the metadata gives an error of the entity ("error_codes"), else 4001.
	 */
	public Integer getErrorCode(String key)
	{
		JSONObject codes = meta.optJSONObject("error_codes");
		return codes != null && codes.has(key) ? codes.getInt(key) : 4001;
	}

	public String getPersonalityName()
	{
		return meta.optString("personality", null);
	}

	public boolean isCacheable()
	{
		return getCacheKey() != null;
	}

	public boolean isHistoryNeeded()
	{
		return getHistoryTable() != null;
	}

	public boolean isSubEntityHistoryNeeded()
	{
		return meta.optBoolean("sub_entity_history", false);
	}

	/**
	 * The entities with a field that refers to this one.
	 */
	public List<Entity> getEntitiesThatUseMe()
	{
		List<Entity> users = new ArrayList<>();
		// Scans only the metadata entities, never run-time ones, and adds each entity at most once
		// however many of its fields refer here.
		for (Entity e : getAllEntities())
		{
			for (Field f : e.getFields())
			{
				if (name.equals(f.getRefEntityName()))
				{
					users.add(e);
					break;
				}
			}
		}
		return users;
	}

	public String getParentEntityName()
	{
		return meta.optString("parent", null);
	}

	public boolean isDynamicEntity()
	{
		return false;
	}

	public boolean isRelationEntity()
	{
		return meta.optBoolean("relation", false);
	}

	/**
	 * True when this entity is the given one or extends it (through "base").
	 */
	public boolean isDescendantOf(Entity other)
	{
		if (other == null)
		{
			return false;
		}
		Entity e = this;
		// Walks at most 10 levels of "base", comparing names, so a deeper chain or one that loops
		// back on itself ends in false instead of running forever.
		for (int depth = 0; e != null && depth < 10; depth++)
		{
			if (e.getName().equals(other.getName()))
			{
				return true;
			}
			String base = e.meta.optString("base", null);
			e = base != null ? getByName(base) : null;
		}
		return false;
	}

	/**
	 * The roles (of the user) that may do each operation: {"GET": [...], "ADD": [...], ...}; an
	 * operation not named is open to every signed-in user.
	 */
	public JSONArray getDefinedRoles(String operation)
	{
		JSONObject roles = meta.optJSONObject("roles");
		return roles != null ? roles.optJSONArray(operation) : null;
	}

	private Object newInstance(String className) throws Exception
	{
		// The class must have a public constructor taking an Entity, and this entity is passed to
		// it.
		return Class.forName(className).getConstructor(Entity.class).newInstance(this);
	}

	/**
	 * A new instance of the entity's handler (DefaultEntityHandler when the metadata names none).
	 */
	public APIHandler getHandlerInstance()
	{
		try
		{
			JSONObject relationship = meta.optJSONObject("relationship");
			// With a "relationship" object the metadata must name "handler", since no default
			// applies; from or to names that match no entity reach the relationship as null.
			if (relationship != null)
			{
				// The handler of a many-to-many relationship ("relationship": from, to) is made for the relationship.
				return (APIHandler) Class.forName(meta.getString("handler")).getConstructor(ManyToManyRelationship.class)
					.newInstance(new ManyToManyRelationship(name, this, getByName(relationship.optString("from")), getByName(relationship.optString("to"))));
			}
			// Any failure, such as a missing handler class or one without an Entity constructor,
			// is wrapped in IllegalStateException; getTransformer, by contrast, throws the
			// reflection exception as it is.
			return (APIHandler) newInstance(meta.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No handler for the entity " + name, e);
		}
	}

	public EntityTransformer getTransformer() throws Exception
	{
		return (EntityTransformer) newInstance(meta.optString("transformer", "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer"));
	}

	public String getValidatorClassName()
	{
		return meta.optString("validator", "com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator");
	}

	/**
	 * New instances of the entity's listeners, in the order the metadata names them, then the
	 * listeners of every entity (conf/api/global-listeners.txt).
	 */
	public List<EntityListener> getListeners() throws Exception
	{
		// load fills globalListeners, so it must run before they are appended.
		load();
		List<String> classes = new ArrayList<>();
		JSONArray names = meta.optJSONArray("listeners");
		for (int i = 0; names != null && i < names.length(); i++)
		{
			classes.add(names.getString(i));
		}
		// Entity listeners come first, then the global ones; a class named in both lists is
		// instantiated twice.
		classes.addAll(globalListeners);
		List<EntityListener> listeners = new ArrayList<>();
		for (String c : classes)
		{
			try
			{
				// Needs an accessible no-argument constructor. Only a missing class is skipped;
				// any other reflection or cast failure reaches the caller.
				listeners.add((EntityListener) Class.forName(c.trim()).getDeclaredConstructor().newInstance());
			}
			catch (ClassNotFoundException | NoClassDefFoundError e)
			{
				// A listener that is not in the build yet does not stop the entity's operations.
				LOGGER.log(Level.WARNING, "Listener {0} of {1} not available", new Object[]{c, name});
			}
		}
		return listeners;
	}

	public String getBeanClassName()
	{
		return meta.optString("bean", null);
	}

	public EntityBeanObject getNewBeanObject()
	{
		return EntityBeanObject.getNewBeanObject(this);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
