/*
 * Dispatches *.do requests. init parses the mapping XML once into a table from path to
 * ActionMapping. service then resolves each request through that table, reuses or creates the
 * action, creates and fills a fresh form bean, chooses the method to call and runs it against a
 * response wrapper that notes whether output was opened, then acts on the returned forward. Action
 * instances and per-class setter tables are cached in concurrent maps shared by all requests, so
 * an action serves many threads at once. Forward names the action asks for but the mapping lacks
 * are collected on the per-request mapping copy and become an error response or a log entry after
 * the call.
 */
package com.calvodex.servicedesk.mvc;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import com.adventnet.authentication.util.AuthUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The dispatcher of the *.do requests. It looks the request path up in the mapping file (init
 * parameter "config"), creates the form bean of the mapping and fills its properties from the
 * request parameters, calls the action's execute method (or, for a mapping with a "parameter",
 * the method that this request parameter names, "unspecified" when absent) and follows the
 * forward that the action returns. A null forward means that the action wrote the response. A
 * mapping without an action class goes to its forward "success".
 */
public class ActionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ActionServlet.class.getName());

	/** Request attribute holding the form bean of the current action. */
	public static final String FORM_KEY = "com.calvodex.servicedesk.mvc.FORM";
	/** Request attribute holding the name (else the path) of the forward being shown. */
	public static final String FORWARD_KEY = "com.calvodex.servicedesk.mvc.FORWARD";

	/**
	 * Every callable action method must take exactly these parameters, in this order.
	 */
	private static final Class<?>[] ACTION_ARGS = { ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class };

	/**
	 * Set once in init; volatile so that request threads see the loaded map.
	 */
	private volatile Map<String, ActionMapping> mappings;
	/**
	 * Holds one instance per action class name, shared by all requests and threads.
	 */
	private final Map<String, Object> actions = new ConcurrentHashMap<>();
	/**
	 * Maps a form class to its table of setters by property name, built once by findSetters.
	 */
	private final Map<Class<?>, Map<String, Method>> setters = new ConcurrentHashMap<>();

	@Override
	public void init() throws ServletException
	{
		String config = getInitParameter("config");
		// The config path is resolved as a web application resource; if the resource is missing,
		// the servlet fails to start.
		try (InputStream in = getServletContext().getResourceAsStream(config))
		{
			if (in == null)
			{
				throw new ServletException("Mapping file " + config + " not found");
			}
			mappings = load(in);
			logger.log(Level.INFO, "{0} actions mapped from {1}", new Object[] { mappings.size(), config });
		}
		catch (IOException e)
		{
			throw new ServletException("Cannot read the mapping file " + config, e);
		}
	}

	static Map<String, ActionMapping> load(InputStream in) throws ServletException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With these features a mapping file that declares a DOCTYPE fails to parse, so the
			// file must not declare one.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Map<String, ActionForward> globals = new HashMap<>();
			// All global-forwards sections are merged into one map, and a name that repeats across
			// them fails the load.
			NodeList globalList = doc.getElementsByTagName("global-forwards");
			for (int i = 0; i < globalList.getLength(); i++)
			{
				readForwards((Element) globalList.item(i), globals);
			}
			Map<String, ActionMapping> result = new HashMap<>();
			NodeList actionList = doc.getElementsByTagName("action");
			for (int i = 0; i < actionList.getLength(); i++)
			{
				Element action = (Element) actionList.item(i);
				String path = action.getAttribute("path");
				Map<String, ActionForward> forwards = new HashMap<>();
				// getElementsByTagName collects every descendant forward of the action; every
				// mapping shares the same globals map.
				readForwards(action, forwards);
				// getAttribute gives an empty string for an absent attribute: an empty form or
				// parameter is stored as null, while an empty type is kept, and service treats it
				// as a mapping that only forwards.
				ActionMapping mapping = new ActionMapping(path, action.getAttribute("type"), emptyToNull(action.getAttribute("form")),
						emptyToNull(action.getAttribute("parameter")), Collections.unmodifiableMap(forwards), globals);
				// A path mapped twice fails the whole load rather than letting the later entry
				// win.
				if (result.put(path, mapping) != null)
				{
					throw new ServletException("Path " + path + " is mapped twice");
				}
			}
			return result;
		}
		catch (ServletException e)
		{
			// Rethrown unchanged, so duplicate path and forward messages are not wrapped in the
			// generic parse error.
			throw e;
		}
		catch (Exception e)
		{
			throw new ServletException("Cannot parse the mapping file", e);
		}
	}

	private static void readForwards(Element parent, Map<String, ActionForward> forwards) throws ServletException
	{
		NodeList list = parent.getElementsByTagName("forward");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			String name = e.getAttribute("name");
			// Only the exact attribute value "true" sets redirect; "TRUE" or an absent attribute
			// gives a forward.
			if (forwards.put(name, new ActionForward(name, e.getAttribute("path"), "true".equals(e.getAttribute("redirect")))) != null)
			{
				throw new ServletException("Forward " + name + " is named twice");
			}
		}
	}

	private static String emptyToNull(String s)
	{
		return s.isEmpty() ? null : s;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String servletPath = request.getServletPath();
		// Strips the .do suffix, so /WorkOrder.do looks up /WorkOrder; a path without .do is
		// looked up unchanged.
		String path = servletPath.endsWith(".do") ? servletPath.substring(0, servletPath.length() - 3) : servletPath;
		ActionMapping config = mappings.get(path);
		if (config == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action is mapped to " + servletPath);
			return;
		}
		if (config.getType().isEmpty())
		{
			// This runs on the shared mapping with no form and no action, so the mapping must
			// define a success forward.
			request.getRequestDispatcher(config.findForward("success").getPath()).forward(request, response);
			return;
		}
		Object action;
		ActionForm form;
		try
		{
			action = getAction(config.getType());
			// A new form is created for each request with its no-argument constructor; a form
			// class that does not extend ActionForm fails here with ClassCastException.
			form = config.getFormType() == null ? null : (ActionForm) load(config.getFormType()).getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException | NoClassDefFoundError e)
		{
			logger.log(Level.WARNING, "Action of {0} is not in this build: missing class {1}", new Object[] { servletPath, e.getMessage() });
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "The action " + config.getType() + " mapped to " + servletPath
					+ " is not in this build (missing class " + e.getMessage() + ")");
			return;
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServletException("Cannot create the action or form of " + servletPath, e);
		}
		// The method is resolved before the form is filled, so a bad dispatch value gets a 400
		// without touching the form.
		Method method = getMethod(action.getClass(), config, request);
		if (method == null)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The action of " + servletPath + " has no method " + request.getParameter(config.getParameter()));
			return;
		}
		if (form != null)
		{
			populate(form, request.getParameterMap());
			request.setAttribute(FORM_KEY, form);
		}
		// A per-request copy keeps the forward names missed in this call apart from other
		// requests.
		ActionMapping mapping = new ActionMapping(config);
		// A one-element array lets the anonymous wrapper set the flag.
		boolean[] written = new boolean[1];
		// Only opening the writer or the output stream counts as writing; headers or a status set
		// directly are not tracked.
		HttpServletResponse tracked = new HttpServletResponseWrapper(response)
		{
			@Override
			public PrintWriter getWriter() throws IOException
			{
				written[0] = true;
				return super.getWriter();
			}

			@Override
			public ServletOutputStream getOutputStream() throws IOException
			{
				written[0] = true;
				return super.getOutputStream();
			}
		};
		Object result;
		try
		{
			result = method.invoke(action, mapping, form, request, tracked);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			// A missing forward outranks the action's own exception, which is kept as the cause.
			if (!mapping.getMissingForwards().isEmpty())
			{
				throw new ServletException(missingMessage(mapping), cause);
			}
			if (AuthUtil.getUserCredential() == null && !response.isCommitted())
			{
				// actions take a signed-in user for granted: without one, their failure is a refusal
				logger.log(Level.WARNING, "Action of " + servletPath + " failed with no user signed in", cause);
				response.resetBuffer();
				// If the mapping lacks AuthError, the miss is recorded and handled below as a 500;
				// resetBuffer has already dropped buffered body output but kept the headers.
				result = mapping.findForward("AuthError");
			}
			else if (cause instanceof ServletException)
			{
				// ServletException and IOException pass through unwrapped; any other failure is
				// wrapped with the servlet path.
				throw (ServletException) cause;
			}
			else if (cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			else
			{
				throw new ServletException("Action of " + servletPath + " failed", cause);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new ServletException("Cannot call the action of " + servletPath, e);
		}
		if (!mapping.getMissingForwards().isEmpty())
		{
			// Once output has started, an error page can no longer replace it, so the miss is only
			// logged.
			if (response.isCommitted() || written[0])
			{
				// as a null forward: the action wrote its own answer
				logger.log(Level.SEVERE, missingMessage(mapping) + " (the action wrote the response)");
				return;
			}
			// reset clears the headers and the buffered body before the 500 is sent.
			response.reset();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, missingMessage(mapping));
			return;
		}
		// A null result, which includes every return from a void method, means the action answered
		// by itself.
		if (result == null)
		{
			return;
		}
		ActionForward forward = (ActionForward) result;
		String target = forward.getPath();
		if (forward.getRedirect())
		{
			// The context path is prefixed to context-relative targets, so /Home.do in context /sd
			// becomes /sd/Home.do; other targets are sent unchanged.
			response.sendRedirect(target.startsWith("/") ? request.getContextPath() + target : target);
			return;
		}
		// Forwards made in code have no name, so the path is stored instead.
		request.setAttribute(FORWARD_KEY, forward.getName() != null ? forward.getName() : target);
		request.getRequestDispatcher(target).forward(request, response);
	}

	private static String missingMessage(ActionMapping mapping)
	{
		// For example, misses a and b on /X give: Forward "a", "b" is not in the mapping of /X.do.
		return "Forward \"" + String.join("\", \"", mapping.getMissingForwards()) + "\" is not in the mapping of " + mapping.getPath() + ".do";
	}

	private Class<?> load(String className) throws ClassNotFoundException
	{
		// Classes are loaded and initialized through this servlet's class loader, so action and
		// form classes must be visible to it.
		return Class.forName(className, true, ActionServlet.class.getClassLoader());
	}

	private Object getAction(String className) throws ReflectiveOperationException
	{
		// Two threads may both build an instance, but putIfAbsent makes every caller use the first
		// one stored.
		Object action = actions.get(className);
		if (action == null)
		{
			action = load(className).getDeclaredConstructor().newInstance();
			Object other = actions.putIfAbsent(className, action);
			if (other != null)
			{
				action = other;
			}
		}
		return action;
	}

	/** execute, or for a dispatch mapping the public method named by its parameter. */
	private static Method getMethod(Class<?> type, ActionMapping config, HttpServletRequest request) throws ServletException
	{
		String name = "execute";
		if (config.getParameter() != null)
		{
			String value = request.getParameter(config.getParameter());
			// An absent or empty dispatch value calls unspecified; any other value is used as the
			// method name, limited to public methods with the action signature.
			name = value == null || value.isEmpty() ? "unspecified" : value;
		}
		try
		{
			Method method = type.getMethod(name, ACTION_ARGS);
			// A method with the right parameters but another return type is treated as not found.
			return method.getReturnType() == ActionForward.class || method.getReturnType() == void.class ? method : null;
		}
		catch (NoSuchMethodException e)
		{
			// On a plain mapping a missing execute is a configuration error and throws; on a
			// dispatch mapping it returns null and the request gets a 400.
			if (config.getParameter() == null)
			{
				throw new ServletException(type.getName() + " has no execute method");
			}
			return null;
		}
	}

	/**
	 * Sets each form property that a parameter names, converted to the setter's type (String,
	 * boolean and the numbers, primitive or boxed, and arrays of them from all the non-empty values).
	 * An empty value sets a boxed property to null and leaves a primitive one alone, as does a value
	 * that is not a number.
	 */
	void populate(ActionForm form, Map<String, String[]> parameters) throws ServletException
	{
		Map<String, Method> beanSetters = setters.computeIfAbsent(form.getClass(), ActionServlet::findSetters);
		for (Map.Entry<String, String[]> param : parameters.entrySet())
		{
			// Parameters without a matching setter are ignored.
			Method setter = beanSetters.get(param.getKey());
			if (setter == null)
			{
				continue;
			}
			Class<?> type = setter.getParameterTypes()[0];
			Object value;
			try
			{
				value = convert(type, param.getValue());
			}
			catch (NumberFormatException e)
			{
				// A value that is not a number leaves the property as it was, so age=abc keeps the
				// form's current age; one bad element skips the whole array property.
				logger.log(Level.FINE, "Parameter {0} is not a number: {1}", new Object[] { param.getKey(), param.getValue()[0] });
				continue;
			}
			// An empty value converts to null, which a primitive setter cannot take, so the field
			// keeps its current value.
			if (value == null && type.isPrimitive())
			{
				continue;
			}
			try
			{
				setter.invoke(form, value);
			}
			catch (ReflectiveOperationException e)
			{
				throw new ServletException("Cannot set the form property " + param.getKey(), e);
			}
		}
	}

	private static Map<String, Method> findSetters(Class<?> type)
	{
		Map<String, Method> result = new HashMap<>();
		for (Method m : type.getMethods())
		{
			// Only public instance setters named set plus at least one character, with one
			// parameter of a supported type, qualify.
			if (m.getName().length() > 3 && m.getName().startsWith("set") && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
					&& isSupported(m.getParameterTypes()[0]))
			{
				// Names are decapitalized the JavaBeans way: setName gives name, and setURL gives
				// URL.
				String property = Introspector.decapitalize(m.getName().substring(3));
				// Of overloaded setters, the one taking a String wins.
				Method other = result.get(property);
				// Among overloads that do not take a String, the first one getMethods yields is
				// kept.
				if (other == null || m.getParameterTypes()[0] == String.class)
				{
					result.put(property, m);
				}
			}
		}
		return result;
	}

	private static boolean isSupported(Class<?> type)
	{
		// Accepts String, boolean, every primitive except char, the Number subclasses of java.lang
		// and one-level arrays of these; BigDecimal fails the package test.
		return type == String.class || type == String[].class || type == Boolean.class || type == boolean.class || type.isPrimitive() && type != char.class && type != void.class
				|| Number.class.isAssignableFrom(type) && type.getPackage() != null && "java.lang".equals(type.getPackage().getName())
				|| type.isArray() && !type.getComponentType().isArray() && isSupported(type.getComponentType());
	}

	/** The value of a parameter as the setter takes it; null for an empty value of a non-String type. */
	private static Object convert(Class<?> type, String[] values)
	{
		if (type == String[].class)
		{
			return values;
		}
		if (type.isArray())
		{
			// Blank values are dropped before conversion, so ids=3, ids= and ids=7 into a long[]
			// give {3, 7}.
			String[] present = Arrays.stream(values).filter(v -> !v.trim().isEmpty()).toArray(String[]::new);
			Object array = Array.newInstance(type.getComponentType(), present.length);
			for (int i = 0; i < present.length; i++)
			{
				// Each element converts as a single value, and a primitive array unboxes it
				// through Array.set.
				Array.set(array, i, convert(type.getComponentType(), new String[] { present[i] }));
			}
			return array;
		}
		// Scalars use only the first value; a String keeps it untrimmed, while every other type
		// trims it.
		String value = values.length == 0 ? "" : values[0];
		if (type == String.class)
		{
			return value;
		}
		value = value.trim();
		if (value.isEmpty())
		{
			return null;
		}
		if (type == Boolean.class || type == boolean.class)
		{
			String v = value.toLowerCase(Locale.ENGLISH);
			// true, on, yes, y and 1, in any case, give true; any other non-empty value gives
			// false.
			return "true".equals(v) || "on".equals(v) || "yes".equals(v) || "y".equals(v) || "1".equals(v);
		}
		if (type == Integer.class || type == int.class)
		{
			return Integer.valueOf(value);
		}
		if (type == Long.class || type == long.class)
		{
			return Long.valueOf(value);
		}
		if (type == Short.class || type == short.class)
		{
			return Short.valueOf(value);
		}
		if (type == Byte.class || type == byte.class)
		{
			return Byte.valueOf(value);
		}
		if (type == Float.class || type == float.class)
		{
			return Float.valueOf(value);
		}
		// Whatever type is left, double or Double, is parsed as a Double.
		return Double.valueOf(value);
	}
}
