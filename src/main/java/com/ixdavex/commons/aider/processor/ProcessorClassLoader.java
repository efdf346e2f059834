/*
 * Builds a tree of processor engines and processors from an XML file by reflection. loadXml parses
 * the file and hands its root element to loadEngine, which walks processor-engine and processor
 * elements with a pair of stacks. Each element names its class in a type child, alongside name and
 * maxthreads children. The class is loaded with Class.forName, created through its public
 * no-argument constructor, initialised, and added to its parent engine. Errors are logged rather
 * than thrown.
 */
package com.ixdavex.commons.aider.processor;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessorClassLoader {

	private static Logger logger = Logger.getLogger(ProcessorClassLoader.class);

	/**
	 * isAssignableFrom is also true for the class itself, so a type naming ProcessorEngine or
	 * Processor directly passes this check.
	 */
	private static boolean isSubClass(Class<?> subClass, Class<?> superClass) {
		try {
			if (subClass == null || superClass == null)
				return false;

			return superClass.isAssignableFrom(subClass);
		} catch (Exception ex) {
			logger.error("isSubClass, ", ex);
		}
		return false;
	}

	/**
	 * Returns null when the class is not a ProcessorEngine, has no public no-argument constructor,
	 * or fails to construct. The single maxthreads value is passed as both the maximum and the
	 * minimum pool size. When there is a parent, the new engine is added to it as one of its
	 * processors.
	 */
	private static ProcessorEngine initializeEngine(ProcessorEngine engine, String className, String name, int nMaxThreads) {

		Constructor[] ctors = null;
		Class<?> engineClass = null;
		ProcessorEngine processorengine = null;

		try {
			engineClass = Class.forName(className);

			ctors = engineClass.getConstructors();
			if (isSubClass(engineClass, ProcessorEngine.class)
					&& ctors.length > 0) {
				for (Constructor<?> ctor : ctors) {
					if (ctor.getParameterTypes().length == 0) {
						processorengine = (ProcessorEngine) ctor.newInstance();
						processorengine.initEngine(engine, name, nMaxThreads, nMaxThreads);
						logger.debug("initializeEngine, loaded engine : " + name);
						if(engine != null) {
							engine.addProcessor(processorengine);
						}
						return processorengine;
					}
				}
			}
		} catch (Exception ex) {
			logger.error("initializeEngine, ", ex);
		}

		return processorengine;
	}

	/**
	 * Needs a non-null engine because it calls addProcessor on it, and loadEngine only calls it
	 * once a parent engine exists. addProcessor may still reject the processor, which is then
	 * returned but not registered.
	 */
	private static Processor initializeProcessor(ProcessorEngine engine, String className, String name, int nMaxThreads) {

		Constructor[] ctors = null;
		Class<?> processorClass = null;
		Processor processor = null;

		try {
			processorClass = Class.forName(className);

			ctors = processorClass.getConstructors();
			if (isSubClass(processorClass, Processor.class)
					&& ctors.length > 0) {
				for (Constructor<?> ctor : ctors) {
					if (ctor.getParameterTypes().length == 0) {
						processor = (Processor) ctor.newInstance();
						processor.init(engine,name,nMaxThreads);
						engine.addProcessor(processor);
						logger.debug("initializeProcessor, loaded processor : " + name);
						logger.info("Processor " + name + " loaded . . .");
					}
				}
			}
		} catch (Exception ex) {
			logger.error("initializeProcessor, ", ex);
		}

		return processor;
	}

	/**
	 * Takes the first type child, whose text is the fully qualified class name.
	 */
	private static String getType(Node child) {
		String key = null;
		String type = null;

		try {
			for (int i = 0; i < child.getChildNodes().getLength(); i++) {
				Node ch = child.getChildNodes().item(i);
				key = ch.getNodeName();
				if (key.equals("type")) {
					type = ch.getTextContent();
					break;
				}
			}
		} catch (Exception ex) {
			logger.error("getType, ", ex);
		}
		return type;
	}

	/**
	 * Unlike getType it does not stop early, so the last name child wins.
	 */
	private static String getName(Node child) {
		String key = null;
		String name = null;
		try {
			for (int j = 0; j < child.getChildNodes().getLength(); j++) {
				Node ch = child.getChildNodes().item(j);
				key = ch.getNodeName();
				if (key.equals("name")) {
					name = ch.getTextContent();
				}
			}
		} catch (Exception ex) {
			logger.error("getName, ", ex);
		}
		return name;
	}

	/**
	 * Returns -1 when no maxthreads child is found. The last parsed value wins.
	 */
	private static int getMaxThreads(Node child) {
		String key = null;
		int nMaxThreads = -1;
		
		try {
			for (int j = 0; j < child.getChildNodes().getLength(); j++) {
				Node ch = child.getChildNodes().item(j);
				key = ch.getNodeName();
				if (key.equals("maxthreads")) {
					nMaxThreads = Integer.parseInt(ch.getTextContent());
				}
			}
		} catch (Exception ex) {
			logger.error("getMaxThreads, ", ex);
		}
		return nMaxThreads;
	}

	/**
	 * nodeStack and engineStack are pushed together, so each popped element is paired with the
	 * engine built from it, and that engine is the parent for the element's children. The root
	 * element's own name is not checked; only its children are scanned. The first engine found
	 * under root has no parent and becomes mainEngine. A later processor-engine sibling is built
	 * with that first engine as its parent. Processor elements under root that come before the
	 * first engine are skipped, because pengine is still null.
	 */
	private static ProcessorEngine loadEngine(Element root) {
		ProcessorEngine mainEngine = null;
		Stack<ProcessorEngine> engineStack = null;
		Stack<Node> nodeStack = null;
		Node node = null;
		ProcessorEngine pengine = null;

		try {
			engineStack = new Stack<ProcessorEngine>();
			nodeStack = new Stack<Node>();
			node = root;
			nodeStack.push(node);
			while (!nodeStack.isEmpty()) {

				if (!engineStack.isEmpty()) {
					pengine = engineStack.pop();
				}
				node = nodeStack.pop();

				for (int i = 0; i < node.getChildNodes().getLength(); i++) {

					int nMaxThreads = -1;

					Node child = node.getChildNodes().item(i);
					String name = null;
					String type = null;
					String key = child.getNodeName();

					if (key.equals("processor-engine")) {
						type = getType(child);
						name = getName(child);
						nMaxThreads = getMaxThreads(child);

						ProcessorEngine engine = initializeEngine(pengine,
								type, name, nMaxThreads);
						if (pengine == null) {
							pengine = engine;
							mainEngine = engine;
						}
						engineStack.push(engine);
						nodeStack.push(child);
					} else if (key.equals("processor")) {
						type = getType(child);
						name = getName(child);
						nMaxThreads = getMaxThreads(child);

						if (pengine != null) {
							initializeProcessor(pengine, type, name, nMaxThreads);
						}
					}
				} /* inside nodeStack.pop() loop */

			} /* nodeStack non-empty */

		} catch (Exception ex) {
			logger.error("loadEngine, ", ex);
		}
		return mainEngine;
	} /* loadEngine() */

	/**
	 * Returns null when the file cannot be parsed, has no root element, or yields no engine.
	 * Exceptions are only logged.
	 */
	public static ProcessorEngine loadXml(String xmlfile) {

		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document xmldocument = null;
		Element root = null;
		ProcessorEngine engine = null;

		try {
			factory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs from being loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			xmldocument = builder.parse(new File(xmlfile));

			root = xmldocument.getDocumentElement();
			if (root == null) {
				return engine;
			}

			logger.debug("loadXml, loading the engine");
			engine = loadEngine(root);

		} catch (Exception ex) {
			logger.error("loadXml, ", ex);
		}

		return engine;
	}	
}
