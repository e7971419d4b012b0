/*
 * Parses a source string once into a list of nodes, splitting it at <% ... %> tags: text between
 * tags becomes TextNode ranges into the source, and each tag names a Variable that is created in
 * the template's map on first sight. The tag prefix decides the node: none or "=" gives
 * HTML-escaped output, ":" gives raw output, "[" starts a loop, and "]" moves the nodes that
 * followed the loop start into the loop body. A "=other" suffix links the variable to another
 * through an AssignNode, and a ":text" suffix records a default definition. Rendering concatenates
 * each node's text, and a Variable resolves its text from loops, then its own text, then the
 * variable it was copied from, then its assigned variable. For a loop variable, templateAt builds
 * a child Template per level that clones the loop body with its own variable copies, and the loop
 * renders all levels in ascending order.
 */
package com.JalnoVo.MiniWeb;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	/**
	 * Group 1 is an optional prefix from = : [ ], group 2 is the name with an optional leading @,
	 * and group 3 is a ":" or "=" suffix. Because group 3 repeats, only its last repetition is
	 * captured. For example, "<%x=y%>" gives name "x" and suffix "=y".
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile(
			"<%([=:\\[\\]]?)(@?[\\p{L}\\p{N}/_]+)([=:][\\p{L}\\p{N}@\\/_]+)* *%>"
	);

	private static interface Marker {
	}

	/**
	 * A String-to-String view over the template's variables. Reading gives a variable's text and
	 * writing sets it. clear, entrySet, values, putAll and remove throw
	 * UnsupportedOperationException.
	 */
	private class VarMap implements java.util.Map<String, String> {
		private Template template;
		private HashMap<String, Variable> vars;
		private boolean autoCreate = false;

		public VarMap(Template template) {
			super();
			this.template = template;
			// Shares the template's own HashMap, so variables created here are visible to the
			// Template and the other way round.
			vars = this.template.vars;
		}

		/* (non-Javadoc)
		 * @see java.util.Map#clear()
		 */
		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#containsKey(java.lang.Object)
		 */
		@Override
		public boolean containsKey(Object key) {
			return vars.containsKey(key);
		}

		/* (non-Javadoc)
		 * @see java.util.Map#containsValue(java.lang.Object)
		 */
		@Override
		public boolean containsValue(Object value) {
			return vars.containsValue(value);
		}

		/* (non-Javadoc)
		 * @see java.util.Map#entrySet()
		 */
		@Override
		public Set<java.util.Map.Entry<String, String>> entrySet() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return size() < 1;
		}

		/* (non-Javadoc)
		 * @see java.util.Map#keySet()
		 */
		@Override
		public Set<String> keySet() {
			return vars.keySet();
		}

		/**
		 * @see java.util.Map#size()
		 */
		@Override
		public int size() {
			return vars.size();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#values()
		 */
		@Override
		public java.util.Collection<String> values() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns the stored variable, creating and storing it when create is true. Otherwise an
		 * unknown name throws IndexOutOfBoundsException.
		 */
		public Variable getOrCreate(String name, boolean create) {
			Variable value = vars.get(name);
			if(value == null) {
				if(create) {
					value = new Variable(template, name);
					vars.put(name, value);
				} else {
					throw new IndexOutOfBoundsException();
				}
			}
			return value;
		}

		public Variable getVar(String name) {
			// With autoCreate false, an unknown name throws IndexOutOfBoundsException instead of
			// creating the variable.
			return getOrCreate(name, autoCreate);
		}

		public String removeVar(Object key) {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#get(java.lang.Object)
		 */
		@Override
		public String get(Object key) {
			return getVar((String)key).getText();
		}

		/**
		 * Returns the variable already stored under that name, if any. Otherwise it stores and
		 * returns a new copy linked to the argument, so the first copy of a name in a template
		 * wins.
		 */
		public Variable addVar(Variable variable) {
			if(variable == null) {
				return null;
			}
			Variable existing = vars.get(variable.name);
			if(existing != null) {
				return existing;
			}
			Variable value = new Variable(variable);
			vars.put(variable.name, value);
			return value;
		}

		/* (non-Javadoc)
		 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
		 */
		@Override
		public String put(String key, String value) {
			Variable existing = vars.get(key);
			// previous is null only when the key is absent. An existing variable with nothing set
			// reports "" here, because getText falls back to an empty string.
			String previous = existing == null ? null : existing.getText();
			getOrCreate(key, autoCreate).setText(Value.wrap(value));
			return previous;
		}

		/* (non-Javadoc)
		 * @see java.util.Map#putAll(java.util.Map)
		 */
		@Override
		public void putAll(Map<? extends String, ? extends String> map) {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#remove(java.lang.Object)
		 */
		@Override
		public String remove(Object key) {
			return removeVar(key);
		}
	}
	private static abstract class Node {

		public abstract String render();

		public Variable getVar() {
			return null;
		}

		/**
		 * Returns a node of the same kind bound to another variable. Loop cloning uses it to give
		 * each level its own variables.
		 */
		public abstract Node withVar(Variable variable);
	}

	/**
	 * Covers an offset range of its template's source. Clones share this same node, so they always
	 * read the template that parsed it.
	 */
	private static class TextNode extends Node {
		public final Template template;
		public final int start, length;

		public TextNode(Template template, int start, int end) {
			this.template = template;
			this.start = start;
			this.length = end - start;
		}

		@Override
		public String render() {
			return template.source.substring(start, start + length);
		}

		@Override
		public Node withVar(Variable variable) {
			return this;
		}
	}
	private static class OutputNode extends Node {
		private Variable variable;
		private boolean escape;


		public OutputNode(Variable variable, boolean escape) {
			super();
			this.variable = variable;
			this.escape = escape;
		}

		@Override
		public Variable getVar() {
			return variable;
		}

		@Override
		public String render() {
			// In escaped mode, TextUtils.htmlEncode escapes HTML special characters in the
			// variable's text.
			return escape ? TextUtils.htmlEncode(variable.getText()) : variable.getText();
		}

		@Override
		public Node withVar(Variable variable) {
			return new OutputNode(variable, escape);
		}

	}
	private class AssignNode extends Node {
		public final Variable target, value;

		public AssignNode(Variable variable, Variable value) {
			super();
			this.target = variable;
			this.value = value;
			// Linking target to value here makes target fall back to value's text, and also lets
			// target inherit value's loops in getLoops. A clone made by withVar repeats the link
			// for the new variable.
			this.target.assigned = value;
		}

		@Override
		public Node withVar(Variable variable) {
			return new AssignNode(variable, value);
		}

		@Override
		public Variable getVar() {
			return target;
		}

		@Override
		public String render() {
			// Outputs the target's current text at the tag's position.
			return target.getText();
		}
	}

	public static abstract class Value {
		public final Template template;

		public final String name;
		/**
		 * Holds the definition from a ":" suffix, and the copy constructor carries it over to
		 * copies.
		 */
		private String raw;

		protected Value(Template template, String name) {
			this.template = template;
			this.name = name;
		}

		/**
		 * Creates a Literal with no template and no name. setText resolves it at once and stores
		 * the result.
		 */
		public static Value wrap(String value) {
			return new Literal(value);
		}

		public void setValue(String value) {
			raw = value;
		}

		public String getRaw() {
			return raw;
		}

		public boolean isEmpty() {
			return false;
		}

		public Template getTemplate() {
			return null;
		}

		public boolean isLoop() {
			return false;
		}

		String resolve() {
			return compute();
		}
		protected abstract String compute();
	}

	private static class Literal extends Value {
		private String text;

		public Literal(String text) {
			super(null, null);
			this.text = text;
		}

		@Override
		protected String compute() {
			return text;
		}
	}
	/**
	 * getText tries its sources in this order: rendered loops, then its own text, then the
	 * variable it was copied from, then its assigned variable, then "". For example, if b is
	 * assigned from a and a has text "x", b renders "x" until b gets its own text.
	 */
	private static class Variable extends Value {
		private StringBuilder text;
		private ArrayList<LoopNode> loops;
		private ArrayList<Marker> markers;

		Variable assigned;
		private SparseArray<Template> templates;

		private int maxLevel = -1;
		Template owner;

		private Variable copiedFrom;

		public Variable(Template template, String name) {
			super(template,  name);
		}


		/* (non-Javadoc)
		 * @see com.JalnoVo.MiniWeb.Template.Value#getTemplate()
		 */
		@Override
		public Template getTemplate() {
			// maxLevel starts at -1, so successive calls return new levels 0, 1, 2, and so on. A
			// variable without loops returns null.
			return templateAt(maxLevel + 1);
		}
		private void addMarker(Marker marker) {
			if(marker == null) {
				return;
			}
			if(markers == null) {
				markers = new ArrayList<>();
			}
			markers.add(marker);
		}
		/**
		 * Loops are inherited from the assigned variable on first use. For each of them, withVar
		 * builds a LoopNode whose constructor calls addLoop on this variable, which fills the list
		 * created just before.
		 */
		private ArrayList<LoopNode> getLoops() {
			if(loops != null) {
				return loops;
			}
			if(assigned != null && assigned.getLoops() != null) {
				loops = new ArrayList<>();
				// each copy registers itself in loops
				for(LoopNode loop : assigned.getLoops()) {
					loop.withVar(this);
				}
				return loops;
			}
			return null;
		}
		/* (non-Javadoc)
		 * @see com.JalnoVo.MiniWeb.Template.Value#compute()
		 */
		@Override
		protected String compute() {
			return getText();
		}
		/* (non-Javadoc)
		 * @see com.JalnoVo.MiniWeb.Template.Value#isLoop()
		 */
		@Override
		public boolean isLoop() {
			return getLoops() != null;
		}

		String getText() {
			if(getLoops() != null) {
				StringBuilder text = new StringBuilder();
				for(LoopNode loop : getLoops()) {
					text.append(loop.render());
				}
				return  text.toString();
			}
			if(text != null) {
				return text.toString();
			} else if(copiedFrom != null) {
				return copiedFrom.getText();
			}
			if(assigned != null) {
				return assigned.getText();
			}
			return "";
		}

		public Variable(Variable copy) {
			super(copy.template, copy.name);
			copiedFrom = copy;
			// Each copy adds one anonymous marker to the variable it was copied from.
			copiedFrom.addMarker(new Marker() {});
			setValue(copiedFrom.getRaw());
		}

		void bindLoop(Template template) {
			if(getLoops() == null) {
				return;
			}
			// Only the most recently added loop is bound, so a "]" closes the latest "[" for that
			// variable name.
			getLoops().get(getLoops().size() - 1).bindTo(template);
		}

		/**
		 * Creates the child Template for a level on first request and caches it. Only that first
		 * creation clones the loop bodies into the child through bindLoops. The negative-level
		 * check runs only for loop variables.
		 */
		public Template templateAt(int level) {
			if(getLoops() == null) {
				return null;
			}
			if(level < 0) {
				throw new IllegalArgumentException();
			}
			if(templates == null) {
				templates = new SparseArray<>();
			}
			maxLevel = Math.max(maxLevel, level);
			Template t = templates.get(level);
			if(t == null) {
				t = new Template(level);
				templates.put(level, t);
				t.bindLoops(getLoops());
			}
			return t;
		}

		@Override
		public boolean isEmpty() {
			// Stays true until templateAt has created at least one level.
			return templates == null || templates.size() < 1;
		}

		void setText(Value value) {
			if(getLoops() != null) {
				// A loop variable's text comes from its levels, so direct text cannot be set on
				// it.
				throw new UnsupportedOperationException();
			}
			// A null value, or one that resolves to null, clears the text so getText falls back to
			// its other sources.
			String raw = value == null ? null : value.resolve();
			if(raw == null) {
				text = null;
			} else {
				text = new StringBuilder();
				text.append(raw);
			}
		}

		void addLoop(LoopNode loop) {
			if(loops == null ) {
				loops = new ArrayList<>();
			}
			loops.add(loop);
		}
	}
	/**
	 * body holds the template nodes between "[" and "]". byLevel holds each level template's
	 * clones of those nodes, and those clones are what gets rendered.
	 */
	private static class LoopNode extends Node {
		private Variable variable;
		private ArrayList<Node> body;
		private int from;
		private SparseArray<ArrayList<Node>> byLevel;

		public LoopNode(Variable variable, int level) {
			this(variable, null);
			// level is nodes.size() before this node is added, which is this node's own index.
			// With [Text, Out] in the list, the loop sits at index 2 and from is 3.
			from = level + 1;
		}

		ArrayList<Node> listAt(int level) {
			ArrayList<Node> l = byLevel.get(level);
			if(l == null) {
				l = new ArrayList<>();
				byLevel.put(level, l);
			}
			return l;
		}

		@Override
		public String render() {
			StringBuilder text = new StringBuilder();
			// The SparseArray keys are collected and sorted so that levels render in ascending
			// order whatever order they were created in. With no level templates yet, the loop
			// renders "".
			int keys[] = new int[byLevel.size()];
			for(int i = 0; i < byLevel.size();i++) {
				keys[i] = byLevel.keyAt(i);
			}
			Arrays.sort(keys);
			for(int i : keys) {
				for(Node node : byLevel.get(i)) {
					text.append(node.render());
				}
			}
			return text.toString();
		}

		public Iterable<Node> body() {
			return body;
		}

		private LoopNode(Variable variable, Collection<Node> body) {
			super();
			this.variable = variable;
			// The body list is copied, but the node objects inside it are shared. Registering with
			// the variable is what lets getLoops find a clone made by withVar.
			this.body = body == null ? new ArrayList<Node>() : new ArrayList<Node>(body);
			byLevel = new SparseArray<>();
			this.variable.addLoop(this);
		}

		@Override
		public Variable getVar() {
			return variable;
		}

		@Override
		public Node withVar(Variable variable) {
			return new LoopNode(variable, body);
		}

		/**
		 * Moves the nodes added after the loop start into the loop body.
		 */
		void bindTo(Template template) {
			ArrayList<Node> nodes = template.nodes;
			// Every node at index from or later is moved into the body, in order, leaving the
			// LoopNode as the last node in the template.
			while(nodes.size() > from) {
				body.add(nodes.get(from));
				nodes.remove(from);
			}
		}
	}

	/**
	 * Parsed templates keep -1. Child templates hold their loop level, which selects their list in
	 * LoopNode.byLevel.
	 */
	private int loopLevel = -1;
	private String source;
	private ArrayList<Node> nodes;
	private HashMap<String, Variable> vars;
	private VarMap varMap;

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for(Node node : nodes) {
			result.append(node.render());
		}
		return result.toString();
	}

	public Template(String source) {
		// A null source is treated as an empty string.
		this.source = source == null ? "" : source;

		nodes = new ArrayList<>();
		vars = new HashMap<>();
		varMap = new VarMap(this);

		Matcher matcher = TAG_PATTERN.matcher(this.source);
		int pos = 0;
		while(matcher.find()) {

			// Tags placed back to back produce no empty TextNode.
			if(pos < matcher.start()) {
				/**
				 * Copy fixed text before tag.
				 */
				nodes.add(new TextNode(this, pos, matcher.start()));
			}
			Variable variable = varMap.getOrCreate(matcher.group(2), true);

			/**
			 * Optional definition (:) or assignment (=) after the name.
			 */
			String define = matcher.group(3);
			String assign = null;
			if(!TextUtils.isEmpty(define)) {
				if(define.charAt(0) == '=') {
					assign = define.substring(1);
					define = null;
				} else {
					define = define.substring(1);
				}
			}

			// Only the first ":" definition seen for a variable is kept.
			if(define != null && variable.getRaw() == null) {
				/**
				 * If target variable doesn't have a value yet, give it the definition.
				 */
				variable.setValue(define);
			}

			if(assign != null) {
				/**
				 * Put assignment in place.
				 */
				nodes.add(new AssignNode(variable, varMap.getOrCreate(assign, true)));
			} else {
				// An empty prefix or "=" both fall to the escaped-output branch below.
				if(matcher.group(1) != null && !matcher.group(1).equals("") && !matcher.group(1).equals("=")) {
					if(matcher.group(1).equals(":")) {
						nodes.add(new OutputNode(variable, false));
					} else if(matcher.group(1).equals("[")) {
						nodes.add(new LoopNode(variable, nodes.size()));
					} else if(matcher.group(1).equals("]")) {
						variable.bindLoop(this);
					}
				} else {
					nodes.add(new OutputNode(variable, true));
				}
			}
			pos = matcher.end();
		}
		if(pos < this.source.length()) {
			/**
			 * Copy trailing text after the last tag.
			 */
			nodes.add(new TextNode(this, pos, this.source.length()));
		}
	}

	public String render() {
		return toString();
	}

	public Set<String> varNames() {
		return vars.keySet();
	}

	public void setVar(String name, String value) {
		// Goes through getVar, so an unknown name throws instead of creating a variable, and a
		// loop variable throws UnsupportedOperationException.
		varMap.getVar(name).setText(Value.wrap(value));
	}

	public Value getVar(String name) {
		return varMap.getVar(name);
	}

	public void writeTo(HttpResponse response) {
		// The chunked mode and the HTML content type are set only while the headers can still
		// change. After that, only the body text is written.
		if(!response.isHeadersSent()) {
			response.setChunked(true);
			response.setContentType("text/html; charset=utf-8");
		}
		response.writeText(toString());
	}
	private void bindLoops(Iterable<LoopNode> loops) {
		if(loops == null) {
			return;
		}
		for(LoopNode loop : loops) {
			for(Node node : loop.body()) {
				ArrayList<Node> l = loop.listAt(loopLevel);
				if(node.getVar() != null) {
					// Each node that carries a variable is cloned with this template's copy of
					// that variable, so setting values on a level changes only that level's
					// output.
					node = node.withVar(varMap.addVar(node.getVar()));
					node.getVar().owner = this;
				}
				nodes.add(node);
				// The same node goes into both this template's list and the loop's list for this
				// level, so rendering the loop includes it.
				l.add(node);
			}
		}
	}

	/**
	 * Builds an empty child template for one loop level. templateAt fills it through bindLoops.
	 */
	private Template(int level) {
		this.loopLevel = level;
		nodes = new ArrayList<>();
		vars = new HashMap<>();
		varMap = new VarMap(this);
	}


}
