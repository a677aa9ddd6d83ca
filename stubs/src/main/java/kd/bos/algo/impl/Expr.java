package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * Stand-in for the platform's expression engine: one evaluator for data set filters, selects, added fields and the
 * ORM field lists. Identifiers, literals (1, 0L, 0.00, 'text', null, true/false), = == != <> > >= < <=, and/or/not,
 * parentheses, in (...), is [not] null, + - * /, case when ... then ... else ... end, cast(x as type).
 * Comparisons with null are false; {@code x = null} means is null; a quoted number equals the number; a sum skips a
 * null term (a number the data file leaves out), other arithmetic with null is null.
 */
public final class Expr {

    private final Node root;

    private Expr(Node root) {
        this.root = root;
    }

    /** Parses one expression (no alias). */
    public static Expr parse(String text) {
        Parser p = new Parser(tokenize(text), text);
        Node n = p.expr();
        if (!p.atEnd()) {
            throw new IllegalArgumentException("Unexpected '" + p.peek().text + "' in expression: " + text);
        }
        return new Expr(n);
    }

    /** Evaluates the expression; each identifier is resolved by {@code vars} exactly as written. */
    public Object eval(Function<String, Object> vars) {
        return root.eval(vars);
    }

    /** The result type, from the identifiers' types. */
    public DataType type(Function<String, DataType> varTypes) {
        return root.type(varTypes);
    }

    /** A condition's truth: Boolean true, a non-zero number, or the text "true"/"1"; null is false. */
    public static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(Values.toBoolean(v));
    }

    /** Splits a select or field list on its top-level commas; items trimmed, empty items dropped. */
    public static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                addItem(items, list.substring(start, i));
                start = i + 1;
            }
        }
        addItem(items, list.substring(start));
        return items;
    }

    private static void addItem(List<String> items, String item) {
        String t = item.trim();
        if (!t.isEmpty()) {
            items.add(t);
        }
    }

    /** {expressionText, outputName}: the alias of {@code x as a} or {@code x a}, else the item text itself. */
    public static String[] splitAlias(String item) {
        String text = item.trim();
        List<Token> tokens = tokenize(text);
        if (parsesWhole(tokens, tokens.size(), text)) {
            return new String[] {text, text};
        }
        int n = tokens.size();
        if (n >= 2 && tokens.get(n - 1).kind == Kind.IDENT) {
            int end = n - 1;
            if (tokens.get(end - 1).isWord("as")) {
                end--;
            }
            if (end > 0 && parsesWhole(tokens, end, text)) {
                return new String[] {text.substring(0, tokens.get(end).pos).trim(), tokens.get(n - 1).text};
            }
        }
        throw new IllegalArgumentException("Cannot read select item: " + item);
    }

    private static boolean parsesWhole(List<Token> tokens, int count, String text) {
        try {
            Parser p = new Parser(tokens.subList(0, count), text);
            p.expr();
            return p.atEnd();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return root.toString();
    }

    // ---------------------------------------------------------------- tokens

    private enum Kind { IDENT, NUMBER, STRING, OP }

    private static final class Token {
        final Kind kind;
        final String text;
        final int pos;

        Token(Kind kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }

        boolean isWord(String w) {
            return kind == Kind.IDENT && text.equalsIgnoreCase(w);
        }

        boolean isOp(String o) {
            return kind == Kind.OP && text.equals(o);
        }
    }

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int start = i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("Unclosed quote in expression: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tokens.add(new Token(Kind.STRING, sb.toString(), start));
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i < s.length() && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    i++;
                }
                tokens.add(new Token(Kind.NUMBER, s.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.IDENT, s.substring(start, i), start));
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                    tokens.add(new Token(Kind.OP, two, i));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.OP, String.valueOf(c), i));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                }
            }
        }
        return tokens;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final List<Token> tokens;
        private final String text;
        private int at;

        Parser(List<Token> tokens, String text) {
            this.tokens = tokens;
            this.text = text;
        }

        boolean atEnd() {
            return at >= tokens.size();
        }

        Token peek() {
            return atEnd() ? null : tokens.get(at);
        }

        private boolean word(String w) {
            if (!atEnd() && peek().isWord(w)) {
                at++;
                return true;
            }
            return false;
        }

        private boolean op(String o) {
            if (!atEnd() && peek().isOp(o)) {
                at++;
                return true;
            }
            return false;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " in expression: " + text);
        }

        private void expectOp(String o) {
            if (!op(o)) {
                throw error("Expected '" + o + "'");
            }
        }

        private void expectWord(String w) {
            if (!word(w)) {
                throw error("Expected '" + w + "'");
            }
        }

        Node expr() {
            Node left = and();
            while (word("or")) {
                Node l = left;
                Node r = and();
                left = new Node.Bool("or", v -> isTrue(l.eval(v)) || isTrue(r.eval(v)));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (word("and")) {
                Node l = left;
                Node r = not();
                left = new Node.Bool("and", v -> isTrue(l.eval(v)) && isTrue(r.eval(v)));
            }
            return left;
        }

        private Node not() {
            if (word("not")) {
                Node n = not();
                return new Node.Bool("not", v -> !isTrue(n.eval(v)));
            }
            return comparison();
        }

        private Node comparison() {
            Node left = additive();
            if (atEnd()) {
                return left;
            }
            Token t = peek();
            if (t.kind == Kind.OP && (t.text.equals("=") || t.text.equals("==") || t.text.equals("!=")
                    || t.text.equals("<>") || t.text.equals(">") || t.text.equals(">=") || t.text.equals("<")
                    || t.text.equals("<="))) {
                at++;
                Node right = additive();
                return compare(t.text, left, right);
            }
            if (t.isWord("is")) {
                at++;
                boolean negate = word("not");
                expectWord("null");
                return negate ? new Node.Bool("is not null", v -> left.eval(v) != null)
                        : new Node.Bool("is null", v -> left.eval(v) == null);
            }
            boolean negate = false;
            if (t.isWord("not") && at + 1 < tokens.size() && tokens.get(at + 1).isWord("in")) {
                at++;
                negate = true;
            }
            if (word("in")) {
                expectOp("(");
                List<Node> items = new ArrayList<>();
                if (!op(")")) {
                    do {
                        items.add(additive());
                    } while (op(","));
                    expectOp(")");
                }
                boolean neg = negate;
                return new Node.Bool("in", v -> {
                    Object x = left.eval(v);
                    if (x == null) {
                        return false;
                    }
                    for (Node item : items) {
                        if (Values.equal(x, item.eval(v))) {
                            return !neg;
                        }
                    }
                    return neg;
                });
            }
            return left;
        }

        private Node compare(String operator, Node left, Node right) {
            boolean eq = operator.equals("=") || operator.equals("==");
            boolean ne = operator.equals("!=") || operator.equals("<>");
            if ((eq || ne) && (right instanceof Node.Literal && ((Node.Literal) right).value == null
                    || left instanceof Node.Literal && ((Node.Literal) left).value == null)) {
                Node other = right instanceof Node.Literal && ((Node.Literal) right).value == null ? left : right;
                return eq ? new Node.Bool("is null", v -> other.eval(v) == null)
                        : new Node.Bool("is not null", v -> other.eval(v) != null);
            }
            return new Node.Bool(operator, v -> {
                Object a = left.eval(v);
                Object b = right.eval(v);
                if (a == null || b == null) {
                    return false;
                }
                int c = Values.compare(a, b);
                switch (operator) {
                    case "=":
                    case "==":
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
                    default:
                        return c <= 0;
                }
            });
        }

        private Node additive() {
            Node left = multiplicative();
            while (!atEnd() && (peek().isOp("+") || peek().isOp("-"))) {
                String o = tokens.get(at++).text;
                left = new Node.Arith(o, left, multiplicative());
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (!atEnd() && (peek().isOp("*") || peek().isOp("/"))) {
                String o = tokens.get(at++).text;
                left = new Node.Arith(o, left, unary());
            }
            return left;
        }

        private Node unary() {
            if (op("-")) {
                return new Node.Arith("-", new Node.Literal(0), unary());
            }
            return primary();
        }

        private Node primary() {
            Token t = peek();
            if (t == null) {
                throw error("Unexpected end");
            }
            at++;
            switch (t.kind) {
                case NUMBER:
                    return new Node.Literal(number(t.text));
                case STRING:
                    return new Node.Literal(t.text);
                case OP:
                    if (t.text.equals("(")) {
                        Node n = expr();
                        expectOp(")");
                        return n;
                    }
                    throw error("Unexpected '" + t.text + "'");
                default:
                    break;
            }
            String w = t.text.toLowerCase(Locale.ROOT);
            switch (w) {
                case "null":
                    return new Node.Literal(null);
                case "true":
                    return new Node.Literal(Boolean.TRUE);
                case "false":
                    return new Node.Literal(Boolean.FALSE);
                case "case":
                    return caseWhen();
                case "cast":
                    if (!atEnd() && peek().isOp("(")) {
                        at++;
                        Node n = expr();
                        expectWord("as");
                        Token type = peek();
                        if (type == null || type.kind != Kind.IDENT) {
                            throw error("Expected a type");
                        }
                        at++;
                        expectOp(")");
                        return new Node.Cast(n, castType(type.text));
                    }
                    break;
                case "and":
                case "or":
                case "not":
                case "in":
                case "is":
                case "as":
                case "when":
                case "then":
                case "else":
                case "end":
                    throw error("Unexpected '" + t.text + "'");
                default:
                    break;
            }
            return new Node.Var(t.text);
        }

        private Node caseWhen() {
            List<Node> conditions = new ArrayList<>();
            List<Node> results = new ArrayList<>();
            while (word("when")) {
                conditions.add(expr());
                expectWord("then");
                results.add(expr());
            }
            if (conditions.isEmpty()) {
                throw error("Expected 'when'");
            }
            Node otherwise = word("else") ? expr() : new Node.Literal(null);
            expectWord("end");
            return new Node.Case(conditions, results, otherwise);
        }

        private DataType castType(String name) {
            switch (name.toLowerCase(Locale.ROOT)) {
                case "long":
                case "bigint":
                    return DataType.LongType;
                case "int":
                case "integer":
                    return DataType.IntegerType;
                case "string":
                case "varchar":
                    return DataType.StringType;
                case "decimal":
                case "bigdecimal":
                    return DataType.BigDecimalType;
                case "double":
                    return DataType.DoubleType;
                case "boolean":
                    return DataType.BooleanType;
                case "date":
                    return DataType.DateType;
                case "timestamp":
                    return DataType.TimestampType;
                default:
                    throw error("Unknown type '" + name + "'");
            }
        }

        private Object number(String s) {
            if (s.endsWith("L") || s.endsWith("l")) {
                return Long.valueOf(s.substring(0, s.length() - 1));
            }
            if (s.indexOf('.') >= 0) {
                return new BigDecimal(s);
            }
            long l = Long.parseLong(s);
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
    }

    // ---------------------------------------------------------------- nodes

    private interface Node {
        Object eval(Function<String, Object> vars);

        DataType type(Function<String, DataType> varTypes);

        final class Literal implements Node {
            final Object value;

            Literal(Object value) {
                this.value = value;
            }

            @Override
            public Object eval(Function<String, Object> vars) {
                return value;
            }

            @Override
            public DataType type(Function<String, DataType> varTypes) {
                return DataType.ofValue(value);
            }
        }

        final class Var implements Node {
            final String name;

            Var(String name) {
                this.name = name;
            }

            @Override
            public Object eval(Function<String, Object> vars) {
                return vars.apply(name);
            }

            @Override
            public DataType type(Function<String, DataType> varTypes) {
                return varTypes.apply(name);
            }
        }

        final class Bool implements Node {
            final String name;
            final java.util.function.Predicate<Function<String, Object>> test;

            Bool(String name, java.util.function.Predicate<Function<String, Object>> test) {
                this.name = name;
                this.test = test;
            }

            @Override
            public Object eval(Function<String, Object> vars) {
                return test.test(vars);
            }

            @Override
            public DataType type(Function<String, DataType> varTypes) {
                return DataType.BooleanType;
            }
        }

        final class Arith implements Node {
            final String op;
            final Node left;
            final Node right;

            Arith(String op, Node left, Node right) {
                this.op = op;
                this.left = left;
                this.right = right;
            }

            @Override
            public Object eval(Function<String, Object> vars) {
                Object a = left.eval(vars);
                Object b = right.eval(vars);
                if (op.equals("+") && (a == null || b == null)) {
                    return a == null ? b : a;
                }
                if (a == null || b == null) {
                    return null;
                }
                boolean integral = !op.equals("/") && isIntegral(a) && isIntegral(b);
                if (integral) {
                    long x = ((Number) a).longValue();
                    long y = ((Number) b).longValue();
                    long r = op.equals("+") ? x + y : op.equals("-") ? x - y : x * y;
                    return a instanceof Integer && b instanceof Integer ? (Object) (int) r : (Object) r;
                }
                BigDecimal x = Values.toBigDecimal(a);
                BigDecimal y = Values.toBigDecimal(b);
                switch (op) {
                    case "+":
                        return x.add(y);
                    case "-":
                        return x.subtract(y);
                    case "*":
                        return x.multiply(y);
                    default:
                        return x.divide(y, MathContext.DECIMAL64);
                }
            }

            private static boolean isIntegral(Object v) {
                return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
            }

            @Override
            public DataType type(Function<String, DataType> varTypes) {
                DataType a = left.type(varTypes);
                DataType b = right.type(varTypes);
                if (!op.equals("/") && isIntegralType(a) && isIntegralType(b)) {
                    return a == DataType.IntegerType && b == DataType.IntegerType ? DataType.IntegerType
                            : DataType.LongType;
                }
                return DataType.BigDecimalType;
            }

            private static boolean isIntegralType(DataType t) {
                return t == DataType.LongType || t == DataType.IntegerType;
            }
        }

        final class Case implements Node {
            final List<Node> conditions;
            final List<Node> results;
            final Node otherwise;

            Case(List<Node> conditions, List<Node> results, Node otherwise) {
                this.conditions = conditions;
                this.results = results;
                this.otherwise = otherwise;
            }

            @Override
            public Object eval(Function<String, Object> vars) {
                for (int i = 0; i < conditions.size(); i++) {
                    if (isTrue(conditions.get(i).eval(vars))) {
                        return results.get(i).eval(vars);
                    }
                }
                return otherwise.eval(vars);
            }

            @Override
            public DataType type(Function<String, DataType> varTypes) {
                List<Node> all = new ArrayList<>(results);
                all.add(otherwise);
                DataType type = null;
                for (Node n : all) {
                    if (n instanceof Literal && ((Literal) n).value == null) {
                        continue;
                    }
                    DataType t = n.type(varTypes);
                    if (type == null || type == t) {
                        type = t;
                    } else if (type.isNumber() && t.isNumber()) {
                        boolean integral = (type == DataType.LongType || type == DataType.IntegerType)
                                && (t == DataType.LongType || t == DataType.IntegerType);
                        type = integral ? DataType.LongType : DataType.BigDecimalType;
                    }
                }
                return type == null ? DataType.StringType : type;
            }
        }

        final class Cast implements Node {
            final Node value;
            final DataType target;

            Cast(Node value, DataType target) {
                this.value = value;
                this.target = target;
            }

            @Override
            public Object eval(Function<String, Object> vars) {
                return Values.convert(value.eval(vars), target);
            }

            @Override
            public DataType type(Function<String, DataType> varTypes) {
                return target;
            }
        }
    }
}
