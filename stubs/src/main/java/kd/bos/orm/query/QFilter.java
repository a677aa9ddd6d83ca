package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter, evaluated in memory against rows of the stand-in
 * database. A filter is one condition (property path, operator, value) or an expression
 * ({@link #of}), followed by the filters joined with and()/or(), which change the receiver and are
 * applied left to right: a.and(b).or(c) is (a and b) or c. Values compare by value across number
 * types; a DynamicObject value compares as its id.
 */
public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final String expression;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp.trim().toLowerCase().replaceAll("\\s+", " "), value, null);
	}

	private QFilter(String property, String cp, Object value, String expression) {
		this.property = property;
		this.cp = cp;
		this.value = value;
		this.expression = expression;
	}

	/** A filter given as an expression over the entity's paths; the callers pass no parameters. */
	public static QFilter of(String expression, Object... params) {
		return new QFilter(null, null, null, expression);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {Boolean.TRUE, filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {Boolean.FALSE, filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** Stub-internal: the texts naming the paths this filter reads (properties and expressions). */
	public void collectTexts(Collection<String> texts) {
		texts.add(expression != null ? expression : property);
		for (Object[] nest : nests) {
			((QFilter) nest[1]).collectTexts(texts);
		}
	}

	/** Stub-internal: whether a row passes; paths are read through the resolver. */
	public boolean test(Function<String, Object> resolver) {
		boolean result = testOwn(resolver);
		for (Object[] nest : nests) {
			boolean isAnd = (Boolean) nest[0];
			if (isAnd && result) {
				result = ((QFilter) nest[1]).test(resolver);
			} else if (!isAnd && !result) {
				result = ((QFilter) nest[1]).test(resolver);
			}
		}
		return result;
	}

	private boolean testOwn(Function<String, Object> resolver) {
		if (expression != null) {
			return Expr.isTrue(Expr.parse(expression).eval(resolver));
		}
		Object v = resolver.apply(property);
		switch (cp) {
			case "is null":
				return v == null;
			case "is not null":
				return v != null;
			case "in":
				return v != null && contains(value, v);
			case "not in":
				return v != null && !contains(value, v);
			case "like":
				return v != null && value != null && likePattern(value.toString()).matcher(v.toString()).matches();
			default:
				break;
		}
		if (v == null || value == null) {
			return "=".equals(cp) && v == null && value == null;
		}
		int c = compareValues(v, value);
		switch (cp) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				throw new IllegalArgumentException("unknown filter operator: " + cp);
		}
	}

	private static boolean contains(Object values, Object v) {
		for (Object x : elements(values)) {
			if (x != null && compareValues(v, x) == 0) {
				return true;
			}
		}
		return false;
	}

	private static List<Object> elements(Object values) {
		List<Object> list = new ArrayList<>();
		if (values instanceof Collection) {
			list.addAll((Collection<?>) values);
		} else if (values != null && values.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(values); i++) {
				list.add(Array.get(values, i));
			}
		} else {
			list.add(values);
		}
		return list;
	}

	private static Pattern likePattern(String like) {
		StringBuilder re = new StringBuilder();
		for (char ch : like.toCharArray()) {
			if (ch == '%') {
				re.append(".*");
			} else if (ch == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	/**
	 * Stub-internal: compares two non-null values. Numbers by value, a number with a numeric text
	 * by value, booleans with booleans, numbers (1/0) and texts ("1"/"true"), dates by time, a
	 * DynamicObject as its id, anything else as text.
	 */
	public static int compareValues(Object a, Object b) {
		a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
		b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(truth(a), truth(b));
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
			return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean truth(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number || v instanceof String) {
			try {
				return new BigDecimal(v.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (expression != null) {
			sb.append(expression);
		} else {
			sb.append(property).append(' ').append(cp);
			if (!cp.endsWith("null")) {
				sb.append(' ').append(value instanceof Collection || value == null || !value.getClass().isArray()
						? value : elements(value));
			}
		}
		for (Object[] nest : nests) {
			sb.insert(0, '(').append((Boolean) nest[0] ? " and " : " or ").append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
